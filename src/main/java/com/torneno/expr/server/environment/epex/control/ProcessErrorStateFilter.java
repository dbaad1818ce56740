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

  /** The filter of the error states chosen (codes of HAS_ERRORS / NO_ERRORS): all processes unless exactly one is chosen. */
  public static ProcessErrorStateFilter getProcessErrorStateFilter(Integer[] codes) {
    // No codes chosen selects all processes.
    if (codes == null) {
      return ALL_PROCESSES;
    }
    // Code 0 in the array is ignored. For example, {1} gives HAS_ERRORS, {2} gives NO_ERRORS, and
    // {1, 2} or {} give ALL_PROCESSES.
    boolean hasErrors = Arrays.asList(codes).contains(HAS_ERRORS.code);
    boolean noErrors = Arrays.asList(codes).contains(NO_ERRORS.code);
    return hasErrors == noErrors ? ALL_PROCESSES : hasErrors ? HAS_ERRORS : NO_ERRORS;
  }

  public static ProcessErrorStateFilter getProcessErrorStateFilter(int code) {
    // An unknown code, such as 3, throws IllegalArgumentException.
    return Arrays.stream(values()).filter(f -> f.code == code).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No process error state filter has code " + code));
  }
}
