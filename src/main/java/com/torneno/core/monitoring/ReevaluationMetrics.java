package com.torneno.core.monitoring;

/** The metrics of expressions' reevaluations, counted by the kind of what is reevaluated. */
public final class ReevaluationMetrics {
  private ReevaluationMetrics() {}

  /**
   * The kinds by which reevaluations are counted.
   */
  public enum Kind {
    /** A rule of the system, such as a function that asks an engine. */
    SYSTEM_RULE
  }
}
