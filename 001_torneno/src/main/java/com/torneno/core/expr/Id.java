package com.torneno.core.expr;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

/** A name in a domain, such as {@code fn!formatPhoneNumber}; names compare without case. */
public class Id implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Domain domain;
  private final String originalKey;
  private final String key;

  public Id(Domain domain, String originalKey) {
    this.domain = domain;
    this.originalKey = originalKey;
    this.key = originalKey.toLowerCase(Locale.ROOT);
  }

  public boolean isDomain(Domain domain) {
    return this.domain == domain;
  }

  public boolean isDefaultDomain() {
    return domain == Domain.DEFAULT;
  }

  public Domain getDomain() {
    return domain;
  }

  public String getOriginalKey() {
    return originalKey;
  }

  /** The name without its domain, as written. */
  public String getName() {
    return originalKey;
  }

  public String getKey() {
    return key;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Id && ((Id) o).domain == domain && ((Id) o).key.equals(key);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, key);
  }

  @Override
  public String toString() {
    return domain.getDomainName() == null ? originalKey : domain.getDomainName() + "!" + originalKey;
  }
}
