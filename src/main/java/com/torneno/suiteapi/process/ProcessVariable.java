package com.torneno.suiteapi.process;

/** A process variable of a process model of the process engine. */
public class ProcessVariable {
  private final String name;
  private final Long instanceType;
  private final boolean required;
  /**
   * The only mutable field. It stays null until setValue is called, even for a required variable.
   */
  private Object value;

  public ProcessVariable(String name, Long instanceType, boolean required) {
    this.name = name;
    this.instanceType = instanceType;
    this.required = required;
  }

  public String getName() {
    return name;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  /** Whether the variable is a parameter of its model (set when a process starts). */
  public boolean isParameter() {
    // Always true: every variable of this class counts as a parameter, whatever it was built with.
    return true;
  }

  public boolean isRequired() {
    return required;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }
}
