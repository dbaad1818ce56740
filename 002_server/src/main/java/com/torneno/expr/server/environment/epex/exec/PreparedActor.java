package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.binding.EPExBindings;

import java.util.Optional;

/** An actor ready to run: its bindings, and the definition of the process it runs in. */
public interface PreparedActor {
  /** The actor's bindings, or null when it has none. */
  EPExBindings getBindings();

  Optional<String> getParentDefinitionUuid();
}
