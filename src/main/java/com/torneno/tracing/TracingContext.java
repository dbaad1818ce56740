package com.torneno.tracing;

/** The contexts whose debug spans can be switched on by name. */
public enum TracingContext {
  /**
   * getConfigName gives "autoscale", while name() gives "AUTOSCALE".
   */
  AUTOSCALE("autoscale");

  private final String configName;

  TracingContext(String configName) {
    this.configName = configName;
  }

  public String getConfigName() {
    return configName;
  }
}
