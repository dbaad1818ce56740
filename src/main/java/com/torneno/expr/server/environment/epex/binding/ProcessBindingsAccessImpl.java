/*
 * Reads and writes the process-level properties of one running process through the driver access
 * taken from the bindings. Most properties are stored under a data protocol key whose base names
 * the property and whose scope is the outer actor runtime UUID given at construction. Timestamps
 * go in as doubles made by Cast.toKTimestamp and come back as java.sql.Timestamp. Counters are
 * either atomic counters on the driver or plain integers updated by read-modify-write, and stored
 * maps and string lists are merged with new entries before the whole value is written back.
 * indexProcessProperties gathers error count, state, start time and model version into one index
 * entry, reading state and start time from the bindings' local variables.
 */
package com.torneno.expr.server.environment.epex.binding;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessBindingsAccessImpl implements ProcessBindingsAccess {
  private static final Logger LOG = LoggerFactory.getLogger(ProcessBindingsAccessImpl.class);

  /**
   * Each base key fixes only the property name; the methods add the scope at call time, so one
   * static template serves every process instance.
   */
  private static final DataProtocolKey PP_INITIATOR_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_INITIATOR);
  private static final DataProtocolKey PP_ERROR_COUNT_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_ERROR_COUNT);
  /**
   * Only this base is flagged as an atomic counter, for use with setAtomicCounter and addAndGet;
   * the error count base has no flag and is changed by plain inserts.
   */
  private static final DataProtocolKey PP_ACTIVE_COUNT_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_ACTIVE_COUNT).setAtomicCounter(true);
  private static final DataProtocolKey PP_ENQUEUE_TIME_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_ENQUEUE_TIME);
  private static final DataProtocolKey PP_PARTITION_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_PARTITION);
  private static final DataProtocolKey PP_END_TIME_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_END_TIME);
  private static final DataProtocolKey PP_TRAVERSED_FLOWS_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_TRAVERSED_FLOWS);
  private static final DataProtocolKey PP_NODE_STATUSES_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_NODE_STATUSES.getId());
  private static final DataProtocolKey PP_DATA_TYPE_EVOLUTION_MAP_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_DATA_TYPE_EVOLUTION_MAP);
  private static final DataProtocolKey PP_DEBUG_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_DEBUG);
  private static final DataProtocolKey PP_EVENT_BUCKET_TIMESTAMPS_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_EVENT_BUCKET_TIMESTAMPS);
  private static final DataProtocolKey PP_CANCELED_BY_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_CANCELED_BY);
  private static final DataProtocolKey PP_CANCELED_TIME_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_CANCELED_TIME);
  private static final DataProtocolKey PP_PARENT_PROCESS_UUID_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_PARENT_PROCESS_UUID.getId());
  private static final DataProtocolKey PP_PARENT_NODE_RUNTIME_UUID_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_PARENT_NODE_RUNTIME_UUID.getId());
  private static final DataProtocolKey PP_SYNC_CHILD_PROCESS_UUID_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_SYNC_CHILD_PROCESS_UUID.getId());
  private static final DataProtocolKey PP_ASYNC_CHILD_PROCESS_UUID_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_ASYNC_CHILD_PROCESS_UUID.getId());
  private static final DataProtocolKey PP_IS_SYNC_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_IS_SYNC.getId());
  private static final DataProtocolKey PP_STATE_BASE = DataProtocolKey.empty().setBase(StaticScope.PP_STATE);
  private static final DataProtocolKey PP_BULK_FILTER_ALLOWLIST_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PP_BULK_FILTER_ALLOWLIST.getId());

  /**
   * Shared empty-map value written by both map initializers.
   */
  private static final Value<ImmutableDictionary> EMPTY_MAP_VALUE = Type.MAP.valueOf(ImmutableDictionary.empty());
  /**
   * Formats each history bucket Instant as an ISO-8601 instant string, the form kept in the bucket
   * list and compared when merging.
   */
  public static final DateTimeFormatter eventBucketDateTimeFormatter = DateTimeFormatter.ISO_INSTANT;

  /**
   * Read once per instance; only indexProcessProperties consults it.
   */
  private final FeatureToggleConfiguration featureToggleConfiguration = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);

  private final EPExBindings bindings;
  private final transient DriverAccess driverAccess;
  private final UserUuidTransformationHelper usernameToUuidTransformerHelper;
  /**
   * Scope for almost every key this class builds; recordBucketsForHistoryEvents is the exception
   * and takes its scope as an argument.
   */
  private final UUID outerActorRuntimeUuid;
  /**
   * Clock for the start-time fallback in indexProcessProperties, set to Instant::now by the
   * constructor.
   */
  private final Supplier<Instant> nowSupplier;

  public ProcessBindingsAccessImpl(EPExBindings bindings, UUID outerActorRuntimeUuid) {
    // A null bindings or runtime UUID fails here with NullPointerException, before any key is
    // built.
    this.bindings = Objects.requireNonNull(bindings);
    this.driverAccess = bindings.getDriverAccess();
    this.usernameToUuidTransformerHelper = new UserUuidTransformationHelper();
    this.outerActorRuntimeUuid = Objects.requireNonNull(outerActorRuntimeUuid);
    this.nowSupplier = Instant::now;
  }

  @Override
  public void setPartition(Integer partition) {
    DataProtocolKey dataProtocolKey = PP_PARTITION_BASE.setScope(outerActorRuntimeUuid);
    driverAccess.insertValue(dataProtocolKey, Type.INTEGER, Type.INTEGER.valueOf(partition), AnnotationList.valueOf());
  }

  @Override
  public Integer getPartition() {
    DataProtocolKey dataProtocolKey = PP_PARTITION_BASE.setScope(outerActorRuntimeUuid);
    Value<?> partition = driverAccess.selectValue(Type.INTEGER, dataProtocolKey);
    // Returns null both when nothing is stored and when the stored value wraps null, so callers
    // get a boxed Integer that may be null.
    return partition != null && partition.getValue() != null ? partition.intValue() : null;
  }

  @Override
  public void setDataTypeEvolutionMap(Map<String, Value> map) {
    DataProtocolKey key = PP_DATA_TYPE_EVOLUTION_MAP_BASE.setScope(outerActorRuntimeUuid);
    // Passes null annotations, where most setters here pass an empty AnnotationList.
    driverAccess.insertValue(key, Type.MAP, Type.MAP.valueOf(ImmutableDictionary.of(map)), null);
  }

  @Override
  public Map<String, Value> getDataTypeEvolutionMap() {
    DataProtocolKey key = PP_DATA_TYPE_EVOLUTION_MAP_BASE.setScope(outerActorRuntimeUuid);
    // The stored ImmutableDictionary is returned through an unchecked cast to Map, holding
    // whatever setDataTypeEvolutionMap last wrote.
    return (Map<String, Value>) driverAccess.selectValue(Type.MAP, key).getValue();
  }

  @Override
  public void setProcessEnqueueTime(Timestamp enqueueTime) {
    // Any exception from the insert is logged at debug level and swallowed, so callers may invoke
    // this more than once without handling a failure.
    try {
      DataProtocolKey dataProtocolKey = PP_ENQUEUE_TIME_BASE.setScope(outerActorRuntimeUuid);
      driverAccess.insertValue(dataProtocolKey, Type.TIMESTAMP, Type.TIMESTAMP.valueOf(Cast.toKTimestamp(enqueueTime)), AnnotationList.valueOf());
    } catch (Exception e) {
      LOG.debug("Attempt to reinsert pp!enqueueTime ignored", e);
    }
  }

  @Override
  public Timestamp getProcessEnqueueTime() {
    try {
      DataProtocolKey dataProtocolKey = PP_ENQUEUE_TIME_BASE.setScope(outerActorRuntimeUuid);
      Value<?> enqueueTimeValue = driverAccess.selectValue(Type.TIMESTAMP, dataProtocolKey);
      // The stored timestamp is a double produced by Cast.toKTimestamp, hence the cast before
      // Cast.toTimestamp; a missing value or any exception gives null.
      return enqueueTimeValue != null && enqueueTimeValue.getValue() != null ? Cast.toTimestamp((double) enqueueTimeValue.getValue()) : null;
    } catch (Exception e) {
      LOG.debug("Attempt to getProcessEnqueueTime where it does not exist", e);
      return null;
    }
  }

  @Override
  public int getProcessStateCode() {
    // Read from the bindings' local variable, whereas setProcessStateCode writes through
    // driverAccess with updateValue; the two paths meet only through the shared pp state property.
    Value<?> stateVal = bindings.getLocal(StaticScope.PP_STATE, false);
    return stateVal != null && stateVal.getValue() != null ? (int) stateVal.getValue() : Integer.MIN_VALUE; // This is the error signal
  }

  @Override
  public void setProcessStateCode(int state) {
    DataProtocolKey dataProtocolKey = PP_STATE_BASE.setScope(outerActorRuntimeUuid);
    driverAccess.updateValue(dataProtocolKey, Type.INTEGER, Type.INTEGER.valueOf(state), AnnotationList.valueOf());
  }

  @Override
  public String getProcessInitiator() {
    DataProtocolKey dataProtocolKey = PP_INITIATOR_BASE.setScope(outerActorRuntimeUuid);
    // The initiator is stored as a USERNAME value and passed through the transformation helper
    // before the string is unwrapped; a null from the helper yields null.
    Value<?> initiatorValue = driverAccess.selectValue(Type.USERNAME, dataProtocolKey);
    initiatorValue = usernameToUuidTransformerHelper.transformValueToUsername(initiatorValue);
    return initiatorValue != null ? (String) initiatorValue.getValue() : null;
  }

  @Override
  public void setEndTime(Timestamp endTime) {
    DataProtocolKey dataProtocolKey = PP_END_TIME_BASE.setScope(outerActorRuntimeUuid);
    driverAccess.insertValue(dataProtocolKey, Type.TIMESTAMP, Type.TIMESTAMP.valueOf(Cast.toKTimestamp(endTime)), AnnotationList.valueOf());
  }

  @Override
  public Timestamp getEndTime() {
    DataProtocolKey dataProtocolKey = PP_END_TIME_BASE.setScope(outerActorRuntimeUuid);
    Value<?> endTimeValue = driverAccess.selectValue(Type.TIMESTAMP, dataProtocolKey);
    return endTimeValue != null && endTimeValue.getValue() != null ? Cast.toTimestamp((double) endTimeValue.getValue()) : null;
  }

  @Override
  public void incrementEventCount() {
    // The event count key is built inline with the same base, scope and atomic flag in all three
    // event-count methods; they must stay identical for increments, resets and reads to reach one
    // counter.
    driverAccess.addAndGet(DataProtocolKey.empty()
            .setBase(PropertyVariable.PP_EVENT_COUNT.getId())
            .setScope(outerActorRuntimeUuid)
            .setAtomicCounter(true),
        1);
  }

  @Override
  public void setEventCount(int count) {
    driverAccess.setAtomicCounter(DataProtocolKey.empty()
            .setBase(PropertyVariable.PP_EVENT_COUNT.getId())
            .setScope(outerActorRuntimeUuid)
            .setAtomicCounter(true),
        count);
  }

  @Override
  public int getEventCount() {
    // The stored value is cast straight to int, so a null stored value makes this throw
    // NullPointerException rather than return zero.
    return (int) driverAccess.selectValue(Type.INTEGER,
            DataProtocolKey.empty()
                .setBase(PropertyVariable.PP_EVENT_COUNT.getId())
                .setScope(outerActorRuntimeUuid)
                .setAtomicCounter(true))
        .getValue();
  }

  @Override
  public int getEventBinCount() {
    // Counts the bucket strings kept by recordBucketsForHistoryEvents: three stored strings give
    // 3, and no stored list gives 0.
    Value<String[]> bucketsFromStorageValue = driverAccess.selectValue(Type.LIST_OF_STRING, DataProtocolKey.empty()
        .setBase(PropertyVariable.PP_EVENT_BUCKET_TIMESTAMPS.getId())
        .setScope(outerActorRuntimeUuid));
    if (!Value.isNull(bucketsFromStorageValue)) {
      return bucketsFromStorageValue.getValue().length;
    }
    return 0;
  }

  @Override
  public void setStartedForDebugging(boolean debugMode) {
    DataProtocolKey dataProtocolKey = PP_DEBUG_BASE.setScope(outerActorRuntimeUuid);
    // Stores the Constants boolean markers through Type.BOOLEAN with null annotations.
    driverAccess.insertValue(dataProtocolKey, Type.BOOLEAN, Type.BOOLEAN.valueOf(debugMode ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE), null);
  }

  @Override
  public boolean isStartedForDebugging() {
    DataProtocolKey dataProtocolKey = PP_DEBUG_BASE.setScope(outerActorRuntimeUuid);
    Value<?> debugValue = driverAccess.selectValue(Type.BOOLEAN, dataProtocolKey);
    // An absent value reads as false.
    return debugValue != null && debugValue.booleanValue();
  }

  @Override
  public int setActiveCount(int count) {
    // Overwrites the counter and returns the argument itself, not a value read back from the
    // driver.
    driverAccess.setAtomicCounter(PP_ACTIVE_COUNT_BASE.setScope(outerActorRuntimeUuid),
        count);
    return count;
  }

  @Override
  public int addAndGetActiveCount(int count) {
    // Delegates the add to the driver's atomic counter for this process; a negative count lowers
    // it.
    return driverAccess.addAndGet(PP_ACTIVE_COUNT_BASE.setScope(outerActorRuntimeUuid), count);
  }

  /**
   * Plain integer write rather than an atomic counter; returning the argument lets
   * incrementErrorCount return its result directly.
   */
  public int setErrorCount(int count) {
    driverAccess.insertValue(PP_ERROR_COUNT_BASE.setScope(outerActorRuntimeUuid),
        Type.INTEGER,
        Type.INTEGER.valueOf(count),
        AnnotationList.valueOf());
    return count;
  }

  /**
   * Reads the current error count from the process variables and then increments that count.
   * @return incremented error count
   */
  @Override
  public int incrementErrorCount() {
    // Read-modify-write on a plain integer: a stored 2 leads to writing and returning 3, while
    // nothing stored goes to setErrorCount(1) and returns 1.
    Value<Integer> currentErrorCountValue = driverAccess.selectValue(Type.INTEGER,
        PP_ERROR_COUNT_BASE.setScope(outerActorRuntimeUuid));
    if (Value.isNull(currentErrorCountValue)) {
      return setErrorCount(1);
    }
    int incrementedErrorCount = currentErrorCountValue.getValue() + 1;
    driverAccess.insertValue(PP_ERROR_COUNT_BASE.setScope(outerActorRuntimeUuid),
        Type.INTEGER,
        Type.INTEGER.valueOf(incrementedErrorCount),
        AnnotationList.valueOf());
    return incrementedErrorCount;
  }

  @Override
  public int getErrorCount() {
    // The selected value is unwrapped directly; a stored null becomes 0, and any count above zero
    // makes indexProcessProperties mark the process as having errors.
    Integer errorCount = driverAccess.selectValue(Type.INTEGER,
        PP_ERROR_COUNT_BASE.setScope(outerActorRuntimeUuid)).getValue();
    return errorCount != null ? errorCount : 0;
  }

  @Override
  public void insertTraversedFlow(String flowStartUuid, String flowEndUuid) {
    // If either UUID is null nothing is read or written.
    if (flowStartUuid == null || flowEndUuid == null) {
      return;
    }
    DataProtocolKey dataProtocolKey = PP_TRAVERSED_FLOWS_BASE.setScope(outerActorRuntimeUuid);
    // The new map starts as a copy of every stored entry, so only the entry for flowStartUuid
    // changes.
    Map<String, Value> updatedFlowsMap = new HashMap();
    String[] flowEndUuids = new String[]{flowEndUuid};
    Value<ImmutableDictionary> storedFlowsValue = driverAccess.selectValue(Type.MAP, dataProtocolKey);
    if (!Value.isNull(storedFlowsValue)) {
      ImmutableDictionary storedFlowsMap = storedFlowsValue.getValue();
      updatedFlowsMap.putAll(storedFlowsMap);
      Value<?> visitedEndNodes = storedFlowsMap.get(flowStartUuid);
      if (!Value.isNull(visitedEndNodes)) {
        // Known end UUIDs are merged through a set so duplicates collapse, and the array order
        // follows that set's iteration, not insertion. With {A:[B]} stored, (A,C) gives A with B
        // and C, (A,B) rewrites the same content, and (D,E) adds D:[E] beside A.
        Set<String> updatedEndNodesSet = Arrays.stream((String[]) visitedEndNodes.getValue())
            .collect(Collectors.toSet());
        updatedEndNodesSet.add(flowEndUuid);
        flowEndUuids = updatedEndNodesSet.toArray(new String[] {});
      }
    }
    updatedFlowsMap.put(flowStartUuid, Type.LIST_OF_STRING.valueOf(flowEndUuids));
    // The whole map is written back in one updateValue call.
    driverAccess.updateValue(
        dataProtocolKey,
        Type.MAP,
        Type.MAP.valueOf(ImmutableDictionary.of(updatedFlowsMap)),
        AnnotationList.valueOf()
    );
  }

  @Override
  public void initializeTraversedFlowsMap() {
    // Writes the shared empty map; insertTraversedFlow also treats a missing map as empty.
    DataProtocolKey dataProtocolKey = PP_TRAVERSED_FLOWS_BASE.setScope(outerActorRuntimeUuid);
    driverAccess.insertValue(
        dataProtocolKey,
        Type.MAP,
        EMPTY_MAP_VALUE,
        AnnotationList.valueOf()
    );
  }

  @Override
  public void initializeNodeStatusesMap() {
    // Same empty-map start for node statuses, under its own base key.
    DataProtocolKey dataProtocolKey = PP_NODE_STATUSES_BASE.setScope(outerActorRuntimeUuid);
    driverAccess.insertValue(
        dataProtocolKey,
        Type.MAP,
        EMPTY_MAP_VALUE,
        AnnotationList.valueOf()
    );
  }

  @Override
  public void initializeHistoryEventBuckets() {
    DataProtocolKey dataProtocolKey = PP_EVENT_BUCKET_TIMESTAMPS_BASE.setScope(outerActorRuntimeUuid);
    // An empty array makes getEventBinCount report 0 and gives the first bucket merge nothing to
    // combine with.
    Value<String[]> initialBucketsValue = Type.LIST_OF_STRING.valueOf(new String[] {});
    driverAccess.insertValue(dataProtocolKey, Type.LIST_OF_STRING, initialBucketsValue, AnnotationList.valueOf());
  }

  /**
   * Records the buckets of timestamps where history events occurred into a process variable.
   * @param processUuid the uuid of the process that is recording the buckets for history events
   * @param bucketTimestamps the set of bucketTimestamps from history events to be recorded
   */
  @Override
  public void recordBucketsForHistoryEvents(String processUuid, Set<Instant> bucketTimestamps) {
    // Scoped by the processUuid argument rather than outerActorRuntimeUuid, so buckets can be
    // recorded for a process other than this instance's.
    DataProtocolKey dataProtocolKey = PP_EVENT_BUCKET_TIMESTAMPS_BASE.setScope(processUuid);
    Set<String> bucketsSet = new TreeSet<>(); // TreeSet sorts entries in ascending order
    Value<String[]> bucketsFromStorageValue = driverAccess.selectValue(Type.LIST_OF_STRING, dataProtocolKey);
    if (!Value.isNull(bucketsFromStorageValue)) {
      String[] bucketsFromStorage = bucketsFromStorageValue.getValue();
      // Stored and new bucket strings share one set, so a bucket already present is never stored
      // twice.
      bucketsSet.addAll(Arrays.asList(bucketsFromStorage));
    }

    // Set.add returns false for a string already present, so only new buckets are counted. With
    // three stored and two incoming, one already stored, the count is 1 and four sorted strings
    // are written; an empty incoming set counts 0.
    long countNewBuckets = bucketTimestamps.stream()
        .map(eventBucketDateTimeFormatter::format)
        .map(bucketsSet::add)
        .filter(bucketWasAdded -> bucketWasAdded)
        .count();

    // Do not write to pp!eventBucketTimestamps if no new buckets were added
    if (countNewBuckets == 0) {
      return;
    }

    // The full sorted list replaces the stored one.
    String[] updatedBuckets = bucketsSet.toArray(new String[] {});
    driverAccess.updateValue(dataProtocolKey, Type.LIST_OF_STRING, Type.LIST_OF_STRING.valueOf(updatedBuckets), AnnotationList.valueOf());
  }

  @Override
  public void setCanceledBy(String canceledByUserUuid) {
    // The scope is passed as the UUID's string form here and in the parent setters, while other
    // methods pass the UUID itself.
    DataProtocolKey key = PP_CANCELED_BY_BASE.setScope(outerActorRuntimeUuid.toString());
    driverAccess.insertValue(key,
        Type.USERNAME,
        Type.USERNAME.valueOf(canceledByUserUuid),
        AnnotationList.valueOf());
  }

  @Override
  public void setCanceledTime(Timestamp canceledTime) {
    DataProtocolKey key = PP_CANCELED_TIME_BASE.setScope(outerActorRuntimeUuid.toString());
    driverAccess.insertValue(key,
        Type.TIMESTAMP,
        Type.TIMESTAMP.valueOf(Cast.toKTimestamp(canceledTime)),
        AnnotationList.valueOf());
  }

  @Override
  public void setParentRuntimeUuid(String parentRuntimeUuid) {
    DataProtocolKey key = PP_PARENT_PROCESS_UUID_BASE.setScope(outerActorRuntimeUuid.toString());
    driverAccess.insertValue(key,
        Type.STRING,
        Type.STRING.valueOf(parentRuntimeUuid),
        AnnotationList.valueOf());
  }

  @Override
  public Set<String> getBulkFilterAllowlist() {
    DataProtocolKey key = PP_BULK_FILTER_ALLOWLIST_BASE.setScope(outerActorRuntimeUuid);
    // The selected value is unwrapped at once; a stored null gives a new empty set.
    String[] allowlist = driverAccess.selectValue(Type.LIST_OF_STRING, key).getValue();
    if (allowlist == null) {
      return new HashSet<>();
    }

    // Set.of throws IllegalArgumentException on duplicate elements and NullPointerException on
    // null elements; the HashSet wrapper gives the caller a mutable copy.
    return new HashSet<>(Set.of(allowlist));
  }

  @Override
  public void setBulkFilterAllowlist(Set<String> allowlist) {
    DataProtocolKey key = PP_BULK_FILTER_ALLOWLIST_BASE.setScope(outerActorRuntimeUuid);
    // The set becomes an array in its own iteration order.
    driverAccess.insertValue(key,
        Type.LIST_OF_STRING,
        Type.LIST_OF_STRING.valueOf(allowlist.toArray(new String[] {})),
        AnnotationList.valueOf());
  }

  @Override
  public void addChildRuntimeAndNodeUuids(String childProcessUuid, String nodeInitiatorRuntimeUuid, boolean isSync) {
    // isSync chooses the base, and the inner scope is the node initiator runtime UUID, so each
    // initiating node has its own entry within the process.
    DataProtocolKey base = isSync ? PP_SYNC_CHILD_PROCESS_UUID_BASE : PP_ASYNC_CHILD_PROCESS_UUID_BASE;
    DataProtocolKey dataProtocolKey = base.setScope(outerActorRuntimeUuid).setInnerScope(nodeInitiatorRuntimeUuid);
    driverAccess.insertValue(dataProtocolKey,
        Type.STRING,
        Type.STRING.valueOf(childProcessUuid),
        AnnotationList.valueOf());
  }

  @Override
  public void addNodeInitiatorRuntimeUuidAndPlaceholderChildUuid(String nodeInitiatorRuntimeUuid, boolean isSync) {
    // Writes an empty string as the child UUID under the same key addChildRuntimeAndNodeUuids uses
    // for that node.
    addChildRuntimeAndNodeUuids("", nodeInitiatorRuntimeUuid, isSync);
  }

  @Override
  public void setIsSync(boolean isSync) {
    DataProtocolKey dataProtocolKey = PP_IS_SYNC_BASE.setScope(outerActorRuntimeUuid);
    // Builds the boolean with Type.getBooleanValue, whereas setStartedForDebugging builds it from
    // the Constants markers.
    driverAccess.insertValue(dataProtocolKey,
        Type.BOOLEAN,
        Type.getBooleanValue(isSync),
        AnnotationList.valueOf());
  }

  @Override
  public void setParentNodeRuntimeUuid(String parentNodeRuntimeUuid) {
    DataProtocolKey key = PP_PARENT_NODE_RUNTIME_UUID_BASE.setScope(outerActorRuntimeUuid.toString());
    driverAccess.insertValue(key,
        Type.STRING,
        Type.STRING.valueOf(parentNodeRuntimeUuid),
        AnnotationList.valueOf());
  }

  @Override
  public void indexProcessProperties() {
    // With the aggregation-and-search toggle off nothing is written, including the model version.
    if (!featureToggleConfiguration.isEPExAggregationAndSearchEnabled()) {
      return;
    }

    // Any error count above zero marks the process as having errors.
    boolean hasErrors = 0 < getErrorCount();
    // get the version
    Optional<Value> versionOptional = bindings.getCurrentActorDefinition().getAnnotationValue(ActorAnnotation.VERSION);
    // The model version is written only when the actor definition has the VERSION annotation and
    // its value is not null.
    if (versionOptional.isPresent() && !Value.isNull(versionOptional.get())) {
      Value<?> modelVersion = versionOptional.get();
      driverAccess.insertValue(DataProtocolKey.empty()
              .setScope(outerActorRuntimeUuid)
              .setBase(StaticScope.PP_MODEL_VERSION),
          Type.STRING,
          modelVersion,
          AnnotationList.valueOf());
    }

    Value<?> stateValue = bindings.getLocal(StaticScope.PP_STATE, false);
    // A missing state local maps to ERROR_RETRIEVING_STATE instead of failing on the int cast.
    ProcessState state = Value.isNull(stateValue) ? ProcessState.ERROR_RETRIEVING_STATE : ProcessState.getProcessState((int) stateValue.getValue());
    DataProtocolKey main = DataProtocolKey.empty().setScope(outerActorRuntimeUuid).setBase(StaticScope.PP_INDEX);

    Value<?> startTimeValue = bindings.getLocal(StaticScope.PP_START_TIME, false);
    // A missing start time falls back to the current instant from nowSupplier, so the index key
    // always carries a start time.
    Timestamp startTime = !Value.isNull(startTimeValue) ? Cast.toTimestamp((double) startTimeValue.getValue()) : Timestamp.from(nowSupplier.get());

    ProcessPropertiesIndexKey indexKey = new ProcessPropertiesIndexKey(bindings.getOuterActorDefinitionUuid(), outerActorRuntimeUuid,
        hasErrors, state, startTime.toInstant());
    // The index entry is keyed by the PP_INDEX base scoped to this process, paired with definition
    // UUID, runtime UUID, error flag, state and start instant.
    driverAccess.indexProcessProperties(main, indexKey);
  }

  public String getSyncChildProcessUuid(String spssRuntimeUuid) {
    // Reads the entry that addChildRuntimeAndNodeUuids wrote with isSync true for the given node
    // runtime UUID; it returns null when nothing is stored and the empty string when only the
    // placeholder was written.
    DataProtocolKey dataProtocolKey = PP_SYNC_CHILD_PROCESS_UUID_BASE.setScope(outerActorRuntimeUuid).setInnerScope(spssRuntimeUuid);
    Value<String> syncChildUuid = driverAccess.selectValue(Type.STRING, dataProtocolKey);
    return Value.isNull(syncChildUuid) ? null : syncChildUuid.getValue();
  }
}
