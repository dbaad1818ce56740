/*
 * Holds the running error count and a process UUID for one aggregated error; EmailService reads
 * both for each map entry when building the email and its log table.
 */
package com.torneno.expr.server.environment.epex.email;

import java.util.Objects;

public class ErrorAggregationValue {

  private int errorCount;
  private final String processUuid;

  public ErrorAggregationValue(int errorCount, String processUuid) {
    this.errorCount = errorCount;
    this.processUuid = processUuid;
  }

  public int getErrorCount() {
    return errorCount;
  }

  public String getProcessUuid() {
    return processUuid;
  }

  /**
   * Adds count to the running total, so 3 plus 2 gives 5; a negative count lowers it.
   */
  public void addToErrorCount(int count) {
    this.errorCount += count;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ErrorAggregationValue that = (ErrorAggregationValue) o;
    // Both the mutable count and the process UUID take part in equality and in hashCode.
    return errorCount == that.errorCount && Objects.equals(processUuid,
        that.processUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(errorCount, processUuid);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[errorCount=" + errorCount + ", processUuid=" + processUuid + "]";
  }
}
