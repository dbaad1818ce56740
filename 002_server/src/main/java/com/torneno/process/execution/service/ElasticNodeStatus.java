package com.torneno.process.execution.service;

import java.util.Arrays;

/** The status of a node instance of an EPEx process, with its stored code. */
public enum ElasticNodeStatus {
  NS_RUNNING(1),
  NS_COMPLETED(2),
  NS_CANCELLED(3),
  NS_PAUSED_BY_EXCEPTION(4);

  private final int code;

  ElasticNodeStatus(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public static ElasticNodeStatus fromCode(int code) {
    return Arrays.stream(values()).filter(s -> s.code == code).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No node status has code " + code));
  }
}
