/*
 * The continuation is fixed at construction, while the parent process uuid and parent task uuid
 * are set later through setters and stay null until then.
 */
package com.torneno.process;

/** What a process of the process engine that EPEx started knows of its EPEx parent. */
public class ProcessInstanceContinuationEPExParentInformation {
  private final String parentContinuation;
  private String parentProcessUuid;
  private String parentTaskUuid;
  /**
   * The flag stays false until setSynchronous is called, so a parent that never set it reads as
   * not synchronous.
   */
  private boolean synchronous;

  public ProcessInstanceContinuationEPExParentInformation(String parentContinuation) {
    this.parentContinuation = parentContinuation;
  }

  public String getParentContinuation() {
    return parentContinuation;
  }

  public void setParentProcessUuid(String parentProcessUuid) {
    this.parentProcessUuid = parentProcessUuid;
  }

  public void setParentTaskUuid(String parentTaskUuid) {
    this.parentTaskUuid = parentTaskUuid;
  }

  public void setSynchronous(boolean synchronous) {
    this.synchronous = synchronous;
  }

  public String getParentProcessUuid() {
    return parentProcessUuid;
  }

  public String getParentTaskUuid() {
    return parentTaskUuid;
  }

  public boolean isSynchronous() {
    return synchronous;
  }
}
