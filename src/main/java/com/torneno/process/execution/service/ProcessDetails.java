package com.torneno.process.execution.service;

/** The details of a process of the process engine. */
public class ProcessDetails {
  /**
   * Set only by the constructor; the name never changes.
   */
  private final String name;

  public ProcessDetails(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
