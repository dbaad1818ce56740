/*
 * Reads and seeds the stored state of a process instance through EPEx bindings. Both paths resolve
 * the deployment instance for the model UUID and ask its scope store for bindings of that process
 * in the PV domain, using the default session locale. They then either read the PP_STATE value or
 * insert the four initial values. A missing model or process UUID is rejected before any lookup.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.autoscale.api.process.instance.ProcessInstance;
import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.autoscale.api.process.model.ModelReference;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessNullArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;

import java.util.Optional;

/**
 * Utility class for handling process state within an Autoscaled environment.
 */
public final class ProcessStateController {
    /**
     * Process model UUID and process version separator. e.g. f3f9378e-acfc-6beb-a658-d6c40010bho8:1
     */
    public static final char PROCESS_MODEL_SEPARATOR = ':';

    /**
     * All members are static, and the private constructor blocks instantiation.
     */
    private ProcessStateController() {}

    public static ProcessState getProcessState(ProcessInstance processInstance) {
        // Each call creates a new DriverAccess from the factory bean held by the application
        // context.
        DriverAccess writeThroughDriverAccess = ApplicationContextHolder.getBean(DriverAccessFactory.class).create(false, false);
        EPExBindings bindings = createBindings(Optional.of(writeThroughDriverAccess), processInstance.getModel(), processInstance.getUuid());
        Value ppState = bindings.getLocal(StaticScope.PP_STATE, false);

        // An absent or null PP_STATE is reported as DELETED. Otherwise the stored value must be an
        // Integer code, which ProcessState.getProcessState turns back into a state.
        return ppState != null && !ppState.isNull() ? ProcessState.getProcessState(((Integer) ppState.getValue()).intValue()) : ProcessState.DELETED;
    }

    public static void initializeState(ActorRequestEvaluable actorRequestEvaluable, Value version, DriverAccess driverAccess) {
        // The actor definition UUID serves as the model UUID, and the runtime UUID serves as the
        // process UUID.
        initializeState(actorRequestEvaluable.getActorDefinitionUuid(), actorRequestEvaluable.getRuntimeUuid(), version, driverAccess);
    }

    private static void initializeState(String modelUuid, String processUuid, Value version, DriverAccess writeThroughDriverAccess) {
        EPExBindings bindings = createBindings(Optional.of(writeThroughDriverAccess), modelUuid, processUuid);
        bindings.insertValue(StaticScope.PP_INSTANCE_UUID, Type.STRING.valueOf(processUuid));
        // New processes always start in REQUESTED, and the version Value is stored exactly as
        // passed.
        bindings.insertValue(StaticScope.PP_STATE, Type.INTEGER.valueOf(ProcessState.REQUESTED.getCode()));
        bindings.insertValue(StaticScope.PM_UUID, Type.STRING.valueOf(modelUuid));
        bindings.insertValue(StaticScope.PM_VERSION, version);
    }

    private static EPExBindings createBindings(Optional<DriverAccess> driverAccess, ModelReference modelReference, String processUuid) {
        String modelUuid = modelReference.getUuid();
        // Only the model's UUID is used from the reference.
        return createBindings(driverAccess, modelUuid, processUuid);
    }

    private static EPExBindings createBindings(Optional<DriverAccess> driverAccess, String modelUuid, String processUuid) {
        // The model UUID is checked first, so when both are null the exception names
        // processModelUuid.
        if (modelUuid == null) {
            throw new AutoscaledProcessNullArgumentRuntimeException("processModelUuid");
        } else if (processUuid == null) {
            throw new AutoscaledProcessNullArgumentRuntimeException("processUuid");
        }
        return getDeploymentInstance(modelUuid).getScopeStore().newBindingsViaProcessAndModelInfo(processUuid, modelUuid, DefaultSession.getDefaultSession().getLocale(), Domain.PV, driverAccess);
    }

    private static DeploymentInstance getDeploymentInstance(String modelUuid) {
        // Resolves the deployment instance for the model UUID through ofActor on the current
        // deployment.
        return DeploymentProvider.get().getDeployment().ofActor(modelUuid);
    }
}
