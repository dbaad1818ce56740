package com.torneno.expr.server.environment.epex.control;

/** Told when control signals change. */
public interface ControlSignalListener {
  /**
   * Carries no payload, so a listener reads the signals it needs from the manager.
   */
  void onSignal();
}
