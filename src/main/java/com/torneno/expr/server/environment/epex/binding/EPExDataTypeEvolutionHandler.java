package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;

import java.util.Map;

/**
 * Data type evolution of processes: a process keeps, from its start, a map of the data types its model
 * references to their latest evolved versions, and reads its values as those versions.
 */
public interface EPExDataTypeEvolutionHandler {
  /** Keeps the map (type id to evolved type id) for the process of the bindings. */
  void bindEvolvedTypesForProcess(EPExBindings bindings, Map<String, Value> dteMap);

  /** The map of the types the outer actor definition references to their latest evolved types, or null. */
  Map<String, Value> computeDataTypeEvolutionMap(ActorDefinition outerActorDefinition);

  /** The latest evolved version of the type, or the type itself. */
  Type<?> getLatestEvolvedType(Type<?> type);

  /** The type the process of the bindings uses for the name's declared type. */
  Type<?> getEvolvedTypeForProcess(EPExBindings bindings, IdScopeInfo idScopeInfo);
}
