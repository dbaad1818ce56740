package com.torneno.core.expr;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** The environments an expression can be evaluated in; functions name those they support. */
public enum EvaluationEnvironmentType {
  SERVER,
  PORTAL;

  /**
   * Both sets are read-only. This one holds every environment.
   */
  public static final Set<EvaluationEnvironmentType> SUPPORTED_EVERYWHERE =
      Collections.unmodifiableSet(EnumSet.allOf(EvaluationEnvironmentType.class));
  /**
   * This one holds the server only, with no portals.
   */
  public static final Set<EvaluationEnvironmentType> UNSUPPORTED_IN_PORTALS =
      Collections.unmodifiableSet(EnumSet.of(SERVER));
}
