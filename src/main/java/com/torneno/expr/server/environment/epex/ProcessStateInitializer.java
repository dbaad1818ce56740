/*
 * A single-method contract that seeds a requested process's initial state from its actor request
 * and a version value.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

@FunctionalInterface
public interface ProcessStateInitializer {
    void initializeState(ActorRequestEvaluable actorRequestEvaluable, Value version);
}
