package com.torneno.expr.server.environment.epex.kafka;

/** Why a worker yields: it commits what it has and queues the actors still to run on Kafka. */
public enum YieldJustification {
  /** The worker ran longer than the executor's yield time. */
  TIME_LIMIT("Yielding execution: time limit reached."),
  /** The worker is shutting down. */
  SHUTDOWN("Yielding execution: worker is shutting down.");

  /**
   * The log line that toString returns.
   */
  private final String description;

  YieldJustification(String description) {
    this.description = description;
  }

  /**
   * Gives the log text, not the constant's name, so valueOf cannot read it back.
   */
  @Override
  public String toString() {
    return description;
  }
}
