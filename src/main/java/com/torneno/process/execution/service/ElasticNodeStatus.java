package com.torneno.process.execution.service;

import java.util.Arrays;

/**
 * The statuses of a node (an inner actor) of an EPEx process, each with the code under which it is
 * stored (TP$Status, the process's node statuses, history events) and the key that names it.
 */
public enum ElasticNodeStatus {
  /**
   * The codes are stored, so existing ones must keep their values and not be reused.
   */
  NS_RUNNING(1, "running"),
  NS_COMPLETED(2, "completed"),
  NS_CANCELLED(3, "cancelled"),
  NS_PAUSED_BY_EXCEPTION(4, "pausedByException");

  private final int code;
  private final String key;

  ElasticNodeStatus(int code, String key) {
    this.code = code;
    this.key = key;
  }

  public int getCode() {
    return code;
  }

  public String getKey() {
    return key;
  }

  /** The status of the code; throws when no status has it. */
  public static ElasticNodeStatus fromCode(int code) {
    // An unknown code, such as 0 or 5, throws IllegalArgumentException naming the code.
    return Arrays.stream(values()).filter(s -> s.code == code).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No node status has code " + code));
  }
}
