package com.torneno.core.expr;

import java.util.Locale;

/** The namespace of an {@link Id}: the part before the {@code !} in {@code fn!name}. */
public enum Domain {
  SYS("fn"),
  TS("ts"),
  // EPEx: process variables, properties and model, task properties, actors and the driver's own keys.
  PV("pv"),
  PP("pp"),
  PM("pm"),
  TP("tp"),
  EP("ep"),
  CT("ct"),
  ACTOR("actor"),
  ACTION("action"),
  PROCESS("process"),
  EVENT("event"),
  BIND("bind"),
  OUT("out"),
  DRIVER("driver"),
  // Names written without a domain.
  DEFAULT(null);

  private final String domainName;

  Domain(String domainName) {
    this.domainName = domainName;
  }

  public String getDomainName() {
    return domainName;
  }

  /** Whether the domain is this one. */
  public boolean isDomain(Domain domain) {
    return this == domain;
  }

  /** The domain whose name is given, ignoring case, or null when there is none. */
  public static Domain getDomain(String domainName) {
    if (domainName == null) {
      // No name gives null, not DEFAULT.
      return null;
    }
    for (Domain domain : values()) {
      // The root locale keeps the lowercasing independent of the default locale: "FN" finds SYS.
      if (domain.domainName != null && domain.domainName.equals(domainName.toLowerCase(Locale.ROOT))) {
        return domain;
      }
    }
    return null;
  }
}
