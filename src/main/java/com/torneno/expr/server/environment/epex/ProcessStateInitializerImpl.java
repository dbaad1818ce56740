/*
 * Implements ProcessStateInitializer by creating a fresh DriverAccess with create(false, false) on
 * every call. It passes that access, with the request and version, to
 * ProcessStateController.initializeState.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

public class ProcessStateInitializerImpl implements ProcessStateInitializer {
    private final DriverAccessFactory driverAccessFactory;

    public ProcessStateInitializerImpl(DriverAccessFactory driverAccessFactory) {
        this.driverAccessFactory = driverAccessFactory;
    }

    @Override
    public void initializeState(ActorRequestEvaluable actorRequestEvaluable, Value version) {
        ProcessStateController.initializeState(actorRequestEvaluable, version, driverAccessFactory.create(false, false));
    }
}
