package com.torneno.expr.server.environment.epex.security;

/** What a user may do to a process. */
public class ProcessPermissions {
  /**
   * Set from the VIEW check; the only permission carried.
   */
  private final boolean viewStatus;

  public ProcessPermissions(boolean viewStatus) {
    this.viewStatus = viewStatus;
  }

  public boolean isViewStatus() {
    return viewStatus;
  }
}
