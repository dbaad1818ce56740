package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.events.EventConfiguration;

import java.util.Optional;

/** A result that concerns an event: one the actor registered (and awaits), triggered or filtered out. */
public interface ActorResultEventConfigurationHolder {
  /**
   * Empty when the factory was given a null configuration.
   */
  Optional<EventConfiguration> getEventConfiguration();
}
