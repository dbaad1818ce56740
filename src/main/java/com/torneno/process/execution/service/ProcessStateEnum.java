package com.torneno.process.execution.service;

import com.torneno.autoscale.api.process.instance.ProcessState;

/** The process states as the process engine codes them: the same codes as {@link ProcessState}. */
public enum ProcessStateEnum {
  /**
   * Codes come from ProcessState, so both enums always agree on every code.
   */
  PS_ACTIVE(ProcessState.ACTIVE.getCode()),
  PS_COMPLETED(ProcessState.COMPLETED.getCode()),
  PS_CANCELLED(ProcessState.CANCELLED.getCode());

  private final int code;

  ProcessStateEnum(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
