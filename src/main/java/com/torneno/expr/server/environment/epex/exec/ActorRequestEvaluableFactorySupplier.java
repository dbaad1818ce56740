package com.torneno.expr.server.environment.epex.exec;

import java.util.function.Supplier;

/** Supplies a new actor request factory for each request built (a factory holds the request's settings). */
public interface ActorRequestEvaluableFactorySupplier extends Supplier<ActorRequestEvaluableFactory> {
}
