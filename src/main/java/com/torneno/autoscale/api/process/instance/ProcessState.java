package com.torneno.autoscale.api.process.instance;

import java.util.Arrays;

/** The states of an EPEx process, each with the code under which it is stored and indexed. */
public enum ProcessState {
  REQUESTED(0),
  ACTIVE(1),
  COMPLETED(2),
  CANCELLED(3),
  TERMINATING(4),
  STOPPED(5),
  UNFINISHED(6),
  DELETED(7),
  ARCHIVED_AND_DELETED(8),
  /**
   * -1 is no stored state; getProcessState returns it for any code that no state has.
   */
  ERROR_RETRIEVING_STATE(-1);

  private final int code;

  ProcessState(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /** Whether a process in this state has finished, so that its data may be deleted. */
  public boolean validToDelete() {
    // REQUESTED, ACTIVE, TERMINATING, both deleted states and ERROR_RETRIEVING_STATE all give
    // false.
    return this == COMPLETED || this == CANCELLED || this == STOPPED || this == UNFINISHED;
  }

  /** The state of the code; {@link #ERROR_RETRIEVING_STATE} when no state has it (a state that could not be read). */
  public static ProcessState getProcessState(int code) {
    return Arrays.stream(values()).filter(s -> s.code == code).findFirst().orElse(ERROR_RETRIEVING_STATE);
  }

  /** The state of the name, ignoring case. */
  public static ProcessState getProcessStateFromName(String name) {
    // An unknown name throws IllegalArgumentException and null throws NullPointerException.
    // Locale.ROOT keeps a default locale such as Turkish from changing how letters are
    // upper-cased.
    return valueOf(name.toUpperCase(java.util.Locale.ROOT));
  }
}
