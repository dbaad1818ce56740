/*
 * Takes a process uuid, reads its PP-domain key/value pairs through a query-service Driver, and
 * returns a ten-entry map of instance state, error count, start and end time, canceller and cancel
 * time, parent id or uuid, parent name, whether the parent is autoscale, and initiator. The three
 * parent entries come from the parent uuid stored on the process: ActorFactory decides whether the
 * parent is a K process. For an autoscale parent the name is read through the same driver, gated
 * by a ProcessAuthorizer view-status check. For any other parent it comes from the
 * extended-process-execution-service by numeric id. A failed driver query becomes an
 * AutoscaledProcessMonitoringException, while a failed name lookup only leaves the name null.
 */
package com.torneno.expr.server.fn;

import com.torneno.core.data.ActorFactory;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.binding.PropertyVariable;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessMonitoringException;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.process.execution.service.ExtendedProcessExecutionService;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Returns the following details for a process:
 * pp state, pp error count, pp start time, pp end time,
 * pp canceled by, pp canceled time, parent id or parent uuid, parent process name,
 * is parent in autoscale service, and pp initiator
 */
public class GetAutoscaleProcessPropertiesFunction extends Function {

    private static final Logger LOG = Logger.getLogger(GetAutoscaleProcessPropertiesFunction.class);
    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "get_autoscale_process_properties";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    //Input parameters keywords
    private static final String PROCESS_UUID = "processUuid";
    private static final String[] FUNCTION_KEYWORDS = new String[] {PROCESS_UUID};

    /**
     * Order must match resultValues in eval, since ImmutableDictionary pairs keys and values by
     * position.
     */
    private static final String[] RESULT_MAP_KEYS = new String[] {
        PropertyVariable.PP_STATE.getId().getKey(),
        PropertyVariable.PP_ERROR_COUNT.getId().getKey(),
        PropertyVariable.PP_START_TIME.getId().getKey(),
        PropertyVariable.PP_END_TIME.getId().getKey(),
        PropertyVariable.PP_CANCELED_BY.getId().getKey(),
        PropertyVariable.PP_CANCELED_TIME.getId().getKey(),
        "parentProcessIdOrUuid",
        "parentProcessName", // returned localized to user's current locale, or null if the user may not see it
        "isParentAutoscale",
        PropertyVariable.PP_INITIATOR.getId().getKey()
    };

    /**
     * Unscoped bases; eval scopes them with the process uuid, and getProcessNameForAutoscaleParent
     * scopes PP_NAME_BASE with the parent uuid instead.
     */
    private static final DataProtocolKey PP_STATE_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_STATE.getId());
    private static final DataProtocolKey PP_ERROR_COUNT_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_ERROR_COUNT.getId());
    private static final DataProtocolKey PP_END_TIME_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_END_TIME.getId());
    private static final DataProtocolKey PP_CANCELED_BY_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_CANCELED_BY.getId());
    private static final DataProtocolKey PP_CANCELED_TIME_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_CANCELED_TIME.getId());
    private static final DataProtocolKey PP_PARENT_RUNTIME_UUID_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_PARENT_PROCESS_UUID.getId());
    private static final DataProtocolKey PP_NAME_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_NAME.getId());
    private static final DataProtocolKey PP_START_TIME_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_START_TIME.getId());
    private static final DataProtocolKey PP_INITIATOR_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_INITIATOR.getId());

    private final transient DriverFactory driverFactory;
    /**
     * If this or securityContextProvider is null, getProcessNameForAutoscaleParent returns null,
     * so an autoscale parent's name is never shown.
     */
    private final transient ProcessAuthorizer processAuthorizer;
    /**
     * Transient like the other collaborators, so all three are left out of Java serialization and
     * come only from the constructor.
     */
    private final transient SecurityContextProvider securityContextProvider;

    public GetAutoscaleProcessPropertiesFunction(DriverFactory driverFactory, ProcessAuthorizer processAuthorizer, SecurityContextProvider securityContextProvider) {
        this.driverFactory = driverFactory;
        this.processAuthorizer = processAuthorizer;
        this.securityContextProvider = securityContextProvider;
    }

    @Override
    public String[] getKeywords(){
        return FUNCTION_KEYWORDS;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Exactly one argument, the process uuid, is accepted.
        check(value, FUNCTION_KEYWORDS.length, FUNCTION_KEYWORDS.length);

        String processUuid = (String) value[0].getValue();

        DriverConfig driverConfig = DriverConfig.forQueryService();
        Driver driver = driverFactory.getDriver(driverConfig);

        Map<DataProtocolKey, Variant> processProperties = queryProcessWithErrorHandling(processUuid, driver);

        // Keys missing from the returned pairs give null here, and that null goes into the result
        // map unchanged.
        Value processState = (Value) processProperties.get(PP_STATE_BASE.setScope(processUuid));
        Value errorCount = (Value) processProperties.get(PP_ERROR_COUNT_BASE.setScope(processUuid));
        Value processStartTime = (Value) processProperties.get(PP_START_TIME_BASE.setScope(processUuid));
        Value processEndTime = (Value) processProperties.get(PP_END_TIME_BASE.setScope(processUuid));
        Value canceledBy = (Value) processProperties.get(PP_CANCELED_BY_BASE.setScope(processUuid));
        Value canceledTime = (Value) processProperties.get(PP_CANCELED_TIME_BASE.setScope(processUuid));
        Value initiator = (Value) processProperties.get(PP_INITIATOR_BASE.setScope(processUuid));
        // These stay null when the process has no parent uuid, or when a K process parent has no
        // numeric id.
        Value parentProcessIdOrUuid = null;
        Value parentProcessName = null;
        Value isParentAutoscaleVal = null;
        Value parentProcessUuid = (Value) processProperties.get(PP_PARENT_RUNTIME_UUID_BASE.setScope(processUuid));
        // Skips both a missing entry and a Value that wraps null.
        if (parentProcessUuid != null && !parentProcessUuid.isNull()) {
            // Any parent that ActorFactory does not classify as a K process is treated as
            // autoscale.
            boolean isParentAutoscale = !ActorFactory.fromUuid(parentProcessUuid.toString()).isKProcess();
            if (isParentAutoscale) {
                parentProcessIdOrUuid = parentProcessUuid;
                // May be null when the caller lacks view-status permission or the stored name is
                // null or empty.
                parentProcessName = getProcessNameForAutoscaleParent((String) parentProcessUuid.getValue(), driver, context);
                isParentAutoscaleVal = Type.getBooleanValue(true);
            } else {
                // When the Optional is empty, all three parent entries stay null, so
                // isParentAutoscale is null rather than false.
                Optional<Long> parentProcessId = ActorFactory.fromUuid((String) parentProcessUuid.getValue()).getKProcessId();
                if (parentProcessId.isPresent()) {
                    // The numeric id is returned as text, for example id 42 becomes "42".
                    parentProcessIdOrUuid = Type.STRING.valueOf(parentProcessId.get().toString());
                    // Looked up with the caller's ServiceContext, so that service's own privilege
                    // rules decide whether the name comes back.
                    parentProcessName = getProcessNameForKParent(parentProcessId.get(), context.getServiceContext());
                    isParentAutoscaleVal = Type.getBooleanValue(false);
                }
            }
        }

        // Same order as RESULT_MAP_KEYS; null elements become null map entries.
        Value<?>[] resultValues = new Value[] {processState, errorCount, processStartTime, processEndTime, canceledBy, canceledTime, parentProcessIdOrUuid, parentProcessName, isParentAutoscaleVal, initiator};
        return Type.MAP.valueOf(new ImmutableDictionary(RESULT_MAP_KEYS, resultValues));
    }

    private Value getProcessNameForAutoscaleParent(String parentUuid, Driver driver, AppianScriptContext context) {
        // Only return the parent process name if the current user may view the parent process
        if (processAuthorizer != null && securityContextProvider != null
                && processAuthorizer.getPermissions(securityContextProvider.get(), parentUuid).isViewStatus()) {
            // Reads only the parent's name key, as a LOCALE_STRING, through the same driver used
            // for the main query.
            Box<LocaleString> parentName = driver.select(PP_NAME_BASE.setScope(parentUuid), Type.LOCALE_STRING);
            // A null or empty box gives null; otherwise the text for the caller's locale is
            // returned as a STRING value.
            return parentName.isNullOrEmpty() ? null : Type.STRING.valueOf(parentName.open().get(context.getLocale()));
        }
        return null;
    }

    /**
     * Returns the K process parent's name, or null when it cannot be read, so a name failure never
     * fails the whole function.
     */
    private Value getProcessNameForKParent(long parentProcessId, ServiceContext sc) {
        try {
            // The service is found by name and cast to ExtendedProcessExecutionService.
            ExtendedProcessExecutionService processService = (ExtendedProcessExecutionService)(ServiceLocator.getService(sc, "extended-process-execution-service"));
            return Type.STRING.valueOf(processService.getProcessDetails(parentProcessId).getName());
        } catch (PrivilegeException p) {
            // The parent process name is not returned to users without access to it
            LOG.debug("User does not have permission to access name of parent process [" + parentProcessId + "]", p);
            return null;
        } catch (AppianException a) {
            // Other AppianExceptions are logged at error level but still yield null; exceptions
            // outside AppianException propagate.
            LOG.error("Could not obtain name of process [" + parentProcessId + "]", a);
            return null;
        }
    }

    private Map<DataProtocolKey, Variant> queryProcessWithErrorHandling(String processUuid, Driver driver) {
        try {
            // Only the PP domain is requested, so only instance-level properties come back.
            return driver.getKeyValuePairs(processUuid, new Domain[]{Domain.PP});
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw AutoscaledProcessMonitoringException.createGenericDynamoDbExpressionException();
        }
    }
}
