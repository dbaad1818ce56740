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
    // The root locale gives the same key in any default locale. A null name throws here.
    this.key = originalKey.toLowerCase(Locale.ROOT);
  }

  /** The name of the text {@code domain!key}, or of a name without a domain. */
  public Id(String text) {
    // Text is split only when what precedes '!' names a domain. "fn!sum" gives SYS and "sum".
    // "abc!x" and "!x" stay whole in DEFAULT.
    this(domainOf(text), text.indexOf('!') > 0 && domainOf(text) != Domain.DEFAULT ? text.substring(text.indexOf('!') + 1) : text);
  }

  /** The name in another domain. */
  public Id(Id id, Domain domain) {
    this(domain, id.getOriginalKey());
  }

  private static Domain domainOf(String text) {
    int bang = text.indexOf('!');
    Domain domain = bang > 0 ? Domain.getDomain(text.substring(0, bang)) : null;
    return domain == null ? Domain.DEFAULT : domain;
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
    // The original casing is ignored, so fn!Sum equals fn!sum.
    return o instanceof Id && ((Id) o).domain == domain && ((Id) o).key.equals(key);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, key);
  }

  /** The name as text, with its domain when asked for and it has one. */
  public String toString(boolean includeDomain) {
    // Passing false gives the name as written, with no domain.
    return includeDomain ? toString() : originalKey;
  }

  @Override
  public String toString() {
    // DEFAULT prints the bare name. Any other domain prints fn!Sum, keeping the written case.
    return domain.getDomainName() == null ? originalKey : domain.getDomainName() + "!" + originalKey;
  }
}
