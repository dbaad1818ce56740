package com.torneno.core.expr;

import java.util.Locale;

/** The namespace of an {@link Id}: the part before the {@code !} in {@code fn!name}. */
public enum Domain {
  SYS("fn"),
  TS("ts");

  private final String domainName;

  Domain(String domainName) {
    this.domainName = domainName;
  }

  public String getDomainName() {
    return domainName;
  }

  /** The domain whose name is given, ignoring case, or null when there is none. */
  public static Domain getDomain(String domainName) {
    for (Domain domain : values()) {
      if (domain.domainName.equals(domainName.toLowerCase(Locale.ROOT))) {
        return domain;
      }
    }
    return null;
  }
}
