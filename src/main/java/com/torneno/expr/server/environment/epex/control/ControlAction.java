package com.torneno.expr.server.environment.epex.control;

/** What a control signal asks for: stop (cancel) processes, or suspend and resume the worker pool. */
public enum ControlAction {
  /**
   * asValue writes these names as text, so renaming one changes that output.
   */
  STOP,
  SUSPEND,
  RESUME
}
