package com.torneno.expr.server.environment.epex.control;

import java.util.Arrays;

/** Which processes a filter selects by their errors, each with its code. */
public enum ProcessErrorStateFilter {
  ALL_PROCESSES(0),
  HAS_ERRORS(1),
  NO_ERRORS(2);

  private final int code;

  ProcessErrorStateFilter(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public static ProcessErrorStateFilter getProcessErrorStateFilter(int code) {
    return Arrays.stream(values()).filter(f -> f.code == code).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No process error state filter has code " + code));
  }
}
