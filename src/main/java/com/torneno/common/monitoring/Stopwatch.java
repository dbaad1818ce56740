package com.torneno.common.monitoring;

/** Measures the time since it was made. */
public class Stopwatch {
  private final long startNanos = System.nanoTime();

  public long measureMillis() {
    // nanoTime is unaffected by changes to the wall clock. The division truncates partial
    // milliseconds.
    return (System.nanoTime() - startNanos) / 1_000_000L;
  }
}
