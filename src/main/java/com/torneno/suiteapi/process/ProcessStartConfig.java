package com.torneno.suiteapi.process;

/** How a process of the process engine is started: the values of its parameters. */
public class ProcessStartConfig {
  private final ProcessVariable[] processParameters;

  public ProcessStartConfig(ProcessVariable[] processParameters) {
    // The array is kept, not copied, so later changes to it show here.
    this.processParameters = processParameters;
  }

  public ProcessVariable[] getProcessParameters() {
    return processParameters;
  }
}
