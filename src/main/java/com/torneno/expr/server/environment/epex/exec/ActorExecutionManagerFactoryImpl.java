/*
 * Creates actor execution managers. Each call to create() builds a new
 * InMemoryActorExecutionManager wired with the same three dependencies captured at construction.
 * The fields are final, so every manager shares one driver access factory, one request queue
 * factory and one evaluable factory supplier.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.kafka.ActorExecutionManager;
import com.torneno.expr.server.environment.epex.kafka.ActorExecutionManagerFactory;

import java.util.Objects;
import java.util.function.Supplier;

public class ActorExecutionManagerFactoryImpl implements ActorExecutionManagerFactory {
    private final DriverAccessFactory driverAccessFactory;
    private final InMemoryActorRequestQueueFactory inMemoryActorRequestQueueFactory;
    /**
     * Passed on as a supplier; get() is never called here, so the evaluable factory is resolved
     * later by the manager.
     */
    private final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;

    public ActorExecutionManagerFactoryImpl(
        DriverAccessFactory driverAccessFactory,
        InMemoryActorRequestQueueFactory inMemoryActorRequestQueueFactory,
        Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier) {
        // A null driver access factory or queue factory fails here with NullPointerException
        // rather than later inside a manager.
        this.driverAccessFactory = Objects.requireNonNull(driverAccessFactory);
        this.inMemoryActorRequestQueueFactory = Objects.requireNonNull(inMemoryActorRequestQueueFactory);
        this.actorRequestEvaluableFactorySupplier = actorRequestEvaluableFactorySupplier;
    }

    @Override
    public ActorExecutionManager create() {
        // Nothing is cached, so two calls return two distinct managers.
        return new InMemoryActorExecutionManager(
            this.driverAccessFactory,
            this.inMemoryActorRequestQueueFactory,
            this.actorRequestEvaluableFactorySupplier
        );
    }


}
