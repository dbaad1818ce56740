/*
 * Lists the instances of one node definition inside an autoscaled process. eval reads all stored
 * key/value pairs for the node definition, and all child-process entries for the process, through
 * query-service drivers. It takes the instance uuids from the inner scope of those keys, then
 * rebuilds task-property keys for each instance to look up its status, display name, start time
 * and subprocess uuid. An instance missing a name, status or start time is skipped. The subprocess
 * comes from the child-process map when present there, and a KProcess uuid is replaced by its
 * numeric process id.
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
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.binding.ChildProcessQueryType;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.driverprotocol.QueryService;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessMonitoringException;
import com.torneno.process.execution.service.ElasticNodeStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Returns a list of maps, one per node instance of the given node definition, with the keys
 * instanceUuid, name, status, startTime, subprocessUuid, startTimeSortable and isChildProcessAutoscale.
 */
public class GetElasticNodeInstancesFunction extends Function {
    private static final Logger LOG = Logger.getLogger(GetElasticNodeInstancesFunction.class);
    private static final String FN_NAME = "get_elastic_node_instances";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final long serialVersionUID = 1L;
    private static final String NODE_DEFINITION_UUID = "nodeDefinitionUuid";
    private static final String PROCESS_UUID = "processUuid";
    private static final String[] FUNCTION_KEYWORDS = new String[] { PROCESS_UUID, NODE_DEFINITION_UUID };
    private static final String[] RESULT_MAP_KEYS = new String[]{ "instanceUuid", "name", "status", "startTime", "subprocessUuid", "startTimeSortable", "isChildProcessAutoscale"};
    /**
     * The keys are prepared once with the default key config and reused by every result map. Their
     * order must match the resultValues array built in eval.
     */
    private static final KeysOptimized RESULT_MAP_KEYS_OPTIMIZED = KeysOptimized.of(RESULT_MAP_KEYS, ImmutableDictionary.DEFAULT_KEY_CONFIG);

    private final transient DriverFactory driverFactory;

    public GetElasticNodeInstancesFunction(final DriverFactory driverFactory) {
        this.driverFactory = driverFactory;
    }

    @Override
    public String[] getKeywords() {
        return FUNCTION_KEYWORDS;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext appianScriptContext) throws ScriptException {
        // Exactly two arguments are required: values[0] is the process uuid and values[1] the node
        // definition uuid. Both are cast straight to String.
        check(value, FUNCTION_KEYWORDS.length, FUNCTION_KEYWORDS.length);

        return eval(
                appianScriptContext.getLocale(),
                (String) value[0].getValue(),
                (String) value[1].getValue());
    }

    /**
     * The argument-free overload does the work, so it can be called with plain Java values.
     */
    private Value<ImmutableDictionary[]> eval(final Locale locale, final String processUuid, final String nodeDefinitionUuid) {

        // Get the stored data of all instances of the node definition
        final Map<DataProtocolKey, Variant> nodeInstancesData = queryWithErrorHandling(processUuid, nodeDefinitionUuid);
        // Each instance owns several keys (status, name, start time and so on) that share an inner
        // scope. Collecting the inner scopes into a set gives one uuid per instance, and keys
        // without an inner scope are dropped. The set's order, and so the output order, is not
        // fixed here.
        final Set<String> instanceUuids = nodeInstancesData.keySet()
                .stream()
                .filter(DataProtocolKey::hasInnerScope)
                .map(DataProtocolKey::getInnerScope)
                .collect(Collectors.toSet());

        // Get subprocesses data
        final Map<DataProtocolKey, Variant> childProcessesKeys = queryChildProcessesWithErrorHandling(processUuid);
        // The map goes from a child entry's inner scope to its stored value. Collectors.toMap
        // throws IllegalStateException if two child entries share an inner scope.
        final Map<String, Variant> nodeInstanceToSubprocess = childProcessesKeys.entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> entry.getKey().getInnerScope(), Map.Entry::getValue));

        final List<ImmutableDictionary> nodeInstances = new ArrayList<>();
        for (final String instanceUuid: instanceUuids) {
            // These keys are rebuilt the same way the stored keys were produced, so the lookups
            // into nodeInstancesData below hit the entries returned by the query.
            final DataProtocolKey statusKey = EPExBindingsUtil.generateTaskPropertyDataProtocolKey(processUuid, instanceUuid, nodeDefinitionUuid, StaticScope.TP_STATUS);
            final DataProtocolKey nameKey = EPExBindingsUtil.generateTaskPropertyDataProtocolKey(processUuid, instanceUuid, nodeDefinitionUuid, StaticScope.TP_DISPLAY_NAME);
            final DataProtocolKey startTimeKey = EPExBindingsUtil.generateTaskPropertyDataProtocolKey(processUuid, instanceUuid, nodeDefinitionUuid, StaticScope.TP_START_TIME);
            final DataProtocolKey subprocessUuidKey = EPExBindingsUtil.generateTaskPropertyDataProtocolKey(processUuid, instanceUuid, nodeDefinitionUuid, StaticScope.TP_SUBPROCESS_UUID);

            final Value nodeInstanceUuid = Type.STRING.valueOf(instanceUuid);
            // The display name is localized for the caller's locale before the null check below.
            final Value tpDisplayName = EPExBindingsUtil.localize(locale, (Value) nodeInstancesData.get(nameKey));
            final Value tpStatusId = (Value) nodeInstancesData.get(statusKey);
            final Value tpStartTime = (Value) nodeInstancesData.get(startTimeKey);
            // An instance without a name, status or start time gets no entry at all, rather than a
            // partly filled map.
            if(tpDisplayName == null || tpStatusId == null || tpStartTime == null) {
                continue;
            }
            // A double copy of the start time is returned alongside the original value, as the
            // sortable field.
            final Value tpStartTimeSortable = Type.DOUBLE.valueOf(tpStartTime.doubleValue());
            // Status codes outside the four known statuses become an empty string.
            final Value tpStatus = Type.STRING.valueOf(getStatusString(tpStatusId.intValue()));
            final ChildProcessInfo childProcessInfo = getChildProcessUuid(instanceUuid, nodeInstanceToSubprocess, nodeInstancesData, subprocessUuidKey);

            final Value<?>[] resultValues = new Value[] {
                    nodeInstanceUuid,
                    tpDisplayName,
                    tpStatus,
                    tpStartTime,
                    childProcessInfo.childProcessUuid,
                    tpStartTimeSortable,
                    childProcessInfo.isChildAutoscale};
            // The values are paired with RESULT_MAP_KEYS_OPTIMIZED by position.
            nodeInstances.add(ImmutableDictionary.of(RESULT_MAP_KEYS_OPTIMIZED, resultValues));
        }

        return Type.LIST_OF_MAP.valueOf(nodeInstances.toArray(new ImmutableDictionary[0]));
    }

    /**
     * Carries the two values that the subprocess lookup returns together.
     */
    private record ChildProcessInfo(Value childProcessUuid, Value isChildAutoscale) {}

    /**
     * An entry found in the child-process map is preferred over the subprocess uuid stored on the
     * node instance itself.
     */
    private ChildProcessInfo getChildProcessUuid(
            final String instanceUuid,
            final Map<String, Variant> nodeInstanceToSubprocess,
            final Map<DataProtocolKey, Variant> nodeInstancesData,
            final DataProtocolKey subprocessUuidKey) {
        Value childProcessUuid;
        boolean isChildAutoscale;

        final Value nodeInstanceSubprocessUuid = (Value) nodeInstanceToSubprocess.get(instanceUuid);
        // An empty text value counts as no subprocess, so the stored node-instance value is used
        // instead.
        if (nodeInstanceSubprocessUuid != null &&
                nodeInstanceSubprocessUuid.getValue().toString() != null &&
                !nodeInstanceSubprocessUuid.getValue().toString().isEmpty()) {
            // Subprocess found among the child processes; it is autoscaled unless its uuid belongs to a KProcess
            childProcessUuid = nodeInstanceSubprocessUuid;
            isChildAutoscale = !ActorFactory.fromUuid(childProcessUuid.getValue().toString()).isKProcess();

            // Retrieve the process id from the uuid if KProcess
            if (!isChildAutoscale) {
                // The optional-like id is read with get, which assumes a KProcess uuid always
                // carries a process id. An id of 42 is returned as the text "42".
                final long pid = ActorFactory.fromUuid((String) childProcessUuid.getValue()).getKProcessId().get();
                childProcessUuid = Type.STRING.valueOf(String.valueOf(pid));
            }
        } else {
            // Otherwise take the subprocess uuid from the node instance data and treat it as autoscaled
            childProcessUuid = (Value) nodeInstancesData.get(subprocessUuidKey);
            isChildAutoscale = true;
        }

        // When neither source has a subprocess, childProcessUuid is null, yet the flag still
        // reports autoscaled.
        return new ChildProcessInfo(childProcessUuid, Type.getBooleanValue(isChildAutoscale));
    }

    /**
     * Compares the code against NS_COMPLETED, NS_PAUSED_BY_EXCEPTION, NS_RUNNING and NS_CANCELLED
     * in turn and returns the matching key.
     */
    private String getStatusString(final int tpStatus) {
        if (tpStatus == ElasticNodeStatus.NS_COMPLETED.getCode()) {
            return ElasticNodeStatus.NS_COMPLETED.getKey();
        } else if (tpStatus == ElasticNodeStatus.NS_PAUSED_BY_EXCEPTION.getCode()) {
            return ElasticNodeStatus.NS_PAUSED_BY_EXCEPTION.getKey();
        } else if (tpStatus == ElasticNodeStatus.NS_RUNNING.getCode()) {
            return ElasticNodeStatus.NS_RUNNING.getKey();
        } else if (tpStatus == ElasticNodeStatus.NS_CANCELLED.getCode()) {
            return ElasticNodeStatus.NS_CANCELLED.getKey();
        } else {
            return "";
        }
    }

    /**
     * A new driver is requested for this query. Any failure is logged and replaced by the generic
     * monitoring exception, so the caller does not see the underlying cause.
     */
    private Map<DataProtocolKey, Variant> queryWithErrorHandling(String processUuid, String nodeDefinitionUuid) {
        final DriverConfig driverConfig = DriverConfig.forQueryService();
        final QueryService queryService = driverFactory.getDriver(driverConfig);

        try {
            return queryService.getKeyValuePairsForNodeDefinition(processUuid, nodeDefinitionUuid, false);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw AutoscaledProcessMonitoringException.createGenericDynamoDbExpressionException();
        }
    }

    /**
     * ALL_CHILDREN requests every child of the process, not only those of this node definition.
     * Instances are then matched to their child through the inner scope.
     */
    private Map<DataProtocolKey, Variant> queryChildProcessesWithErrorHandling(final String processUuid) {
        final DriverConfig driverConfig = DriverConfig.forQueryService();
        final QueryService queryService = driverFactory.getDriver(driverConfig);

        try {
            return queryService.queryChildProcesses(processUuid, ChildProcessQueryType.ALL_CHILDREN);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw AutoscaledProcessMonitoringException.createGenericDynamoDbExpressionException();
        }
    }
}
