package com.torneno.core.expr.monitoring;

/** Helpers for timing the work of expressions. */
public final class ExpressionsMonitor {
  private ExpressionsMonitor() {}

  /** The seconds elapsed since the {@link System#nanoTime()} reading given. */
  public static double elapsedInSecondsSinceNanoStart(long startNanos) {
    // Subtracting before dividing keeps the difference right even if nanoTime wraps; 2_500_000_000
    // ns gives 2.5.
    return (System.nanoTime() - startNanos) / 1e9;
  }
}
