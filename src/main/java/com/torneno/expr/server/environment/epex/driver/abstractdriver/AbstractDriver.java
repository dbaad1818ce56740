/*
 * Provides a base driver whose public read, write, counter and search methods wrap abstract
 * `*Impl` hooks that subclasses implement. Each wrapper opens a recorder from `getMetrics()` for
 * the driver's metric type and prefix, validates keys where required, and calls the hook. It then
 * finishes the recorder with the bytes involved. Several wrappers also log and trace a failure
 * before rethrowing it. Non-pointer writes pass a hook as a method reference to the inherited
 * `update`, `upsert`, `upsertWithExpiration` and `delete` helpers. Static predicates classify a
 * key as native, migrated-native or migrated-non-native from fixed ID and domain sets.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.binding.ChildProcessQueryType;
import com.torneno.expr.server.environment.epex.binding.PropertyVariable;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driver.composite.CompositeDriverUtils;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchRequest;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchResponse;
import com.torneno.expr.server.environment.epex.logging.DriverNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.DriverOperationFailureType;
import com.torneno.expr.server.environment.epex.metrics.DataMetricQueryCountRecorder;
import com.torneno.expr.server.environment.epex.metrics.DataMetricRecorder;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public abstract class AbstractDriver extends AbstractDataProtocol implements Driver {
  public static final String MISSING_KEY_ADD_AND_GET_ERROR_STRING = "Cannot add to key, as value does not exist";

  private static final Logger LOG = Logger.getLogger(AbstractDriver.class);
  /**
   * IDs that `isMigratedNativeType` excludes even when their domain is in
   * `DOMAINS_MIGRATED_TO_NON_NATIVE_TYPE`.
   */
  private static final Set<Id> NON_NATIVE_IDS = Set.of(
      PropertyVariable.PP_ASYNC_CHILD_PROCESS_UUID.getId(),
      PropertyVariable.PP_SYNC_CHILD_PROCESS_UUID.getId());
  /**
   * A key whose resolved domain is in this set is native in `isNativeType`, whatever its ID.
   */
  private static final Set<Domain> NATIVE_TYPE_DOMAINS = Set.of(
      Domain.DRIVER);
  /**
   * Domains checked by `isMigratedNativeType`; their IDs count as migrated only when they are in
   * neither `NON_NATIVE_IDS` nor `NATIVE_INCLUSION_IDS`.
   */
  private static final Set<Domain> DOMAINS_MIGRATED_TO_NON_NATIVE_TYPE = Set.of(
      Domain.TP,
      Domain.PP);
  /**
   * Domains checked by `isMigratedNonNativeType`, which also requires the ID to be in
   * `NATIVE_INCLUSION_IDS`.
   */
  private static final Set<Domain> DOMAINS_MIGRATED_TO_NATIVE_TYPE = Set.of(
      Domain.PM);
  /**
   * IDs that `isNativeType` accepts before looking at the domain at all. The same set blocks a key
   * from `isMigratedNativeType` and is required by `isMigratedNonNativeType`.
   */
  private static final Set<Id> NATIVE_INCLUSION_IDS = Set.of(StaticScope.PP_ID,
      StaticScope.PP_NAME,
      StaticScope.PP_DESCRIPTION,
      StaticScope.PP_TIMEZONE,
      StaticScope.PP_PRIORITY,
      StaticScope.PP_INITIATOR,
      StaticScope.PP_DESIGNER,
      StaticScope.PP_START_TIME,
      StaticScope.PP_DEADLINE,
      StaticScope.PP_OUT,
      StaticScope.PP_OUT_TYPE,
      StaticScope.PP_STATE,
      StaticScope.PP_INSTANCE_UUID,
      StaticScope.PP_ENVIRONMENT,
      StaticScope.PP_END_TIME,
      StaticScope.PP_NODE_TIME,
      StaticScope.PP_ERROR_COUNT,
      StaticScope.PP_ACTIVE_COUNT,
      StaticScope.PP_ENQUEUE_TIME,
      StaticScope.PP_PARTITION,
      StaticScope.PP_TRAVERSED_FLOWS,
      StaticScope.PP_NODE_STATUSES,
      StaticScope.PP_DEBUG,
      StaticScope.PP_INDEX,
      StaticScope.PP_EVENT_BUCKET_TIMESTAMPS,
      StaticScope.PP_MODEL_VERSION,
      StaticScope.PP_CANCELED_BY,
      StaticScope.PP_CANCELED_TIME,
      StaticScope.PP_OUTER_ACTOR_END_TIME,
      StaticScope.PP_BULK_FILTER_ALLOWLIST,
      PropertyVariable.PP_PARENT_PROCESS_UUID.getId(),
      PropertyVariable.PP_PARENT_NODE_RUNTIME_UUID.getId(),
      PropertyVariable.PP_IS_SYNC.getId(),
      PropertyVariable.PP_DATA_TYPE_EVOLUTION_MAP.getId(),
      StaticScope.TP_ID,
      StaticScope.TP_START_TIME,
      StaticScope.TP_OWNER,
      StaticScope.TP_NAME,
      StaticScope.TP_DISPLAY_NAME,
      StaticScope.TP_DESCRIPTION,
      StaticScope.TP_PRIORITY,
      StaticScope.TP_ASSIGNEES,
      StaticScope.TP_DEADLINE,
      StaticScope.TP_INSTANCE_INDEX,
      StaticScope.TP_UUID,
      StaticScope.TP_END_TIME,
      StaticScope.TP_INSTANCE_UUID,
      StaticScope.TP_INCOMING_DEFINITION,
      StaticScope.TP_INCOMING,
      StaticScope.TP_STATUS,
      StaticScope.TP_SUBPROCESS_UUID,
      PropertyVariable.PM_ID.getId(),
      PropertyVariable.PM_NAME.getId(),
      PropertyVariable.PM_DESCRIPTION.getId(),
      PropertyVariable.PM_TIMEZONE.getId(),
      PropertyVariable.PM_CREATOR.getId(),
      PropertyVariable.PM_UUID.getId(),
      PropertyVariable.PM_VERSION.getId());

  /**
   * The storage domain is only handed to `AbstractDataProtocol`; this class keeps no state of its
   * own.
   */
  protected AbstractDriver(StorageDomain storageDomain) {
    super(storageDomain);
  }

  @Override
  protected final <T> DriverExpirationRequest<T> createMutateExpirationRequest(DataProtocolKey key, Type<T> type, T tValue,
      DeleteConfig deleteConfig) {
    // The pointer flag is derived from the type here and the method is final, so subclasses cannot
    // choose it. The four-argument parent overload receives the flag instead of computing it.
    boolean isPointer = CompositeDriverUtils.pointerTypePredicate.test(type);
    return super.createMutateExpirationRequest(key, type, tValue, isPointer, deleteConfig);
  }

  @Override
  protected final <T> DriverWriteRequest<T> createMutateRequest(DataProtocolKey key, Type<T> type, T tValue) {
    // Same pointer test as the expiration variant, so plain and expiring writes of one type always
    // carry the same flag.
    boolean isPointer = CompositeDriverUtils.pointerTypePredicate.test(type);
    return super.createMutateRequest(key, type, tValue, isPointer);
  }

  /**
   * Returns true if the provided DataProtocolKey's ID or base key is a native type. Returns
   * false if it is not.
   */
  public static boolean isNativeType(DataProtocolKey key) {
    // A null key fails here with `NullPointerException` before any lookup.
    Id id = Objects.requireNonNull(key).getId();
    // Checking the inclusion set first makes these IDs native even when their domain is not
    // `Domain.DRIVER`.
    if (NATIVE_INCLUSION_IDS.contains(id)) {
      return true;
    }

    Domain domain = id.getDomain();
    if (domain == null || domain.getDomainName() == null) {
      // if the domain is null or empty, see if the base parses to a valid domain
      domain = Domain.getDomain(key.getBase());
    }

    // Example: a key whose ID has no domain but whose base parses to `Domain.DRIVER` returns true.
    // A key resolving to `Domain.TP` whose ID is not in the inclusion set returns false.
    return domain != null && NATIVE_TYPE_DOMAINS.contains(domain);
  }

  /**
   * Returns true if the key's domain was migrated to non-native type and its ID is neither an explicitly
   * non-native ID nor a native inclusion ID.
   */
  public static boolean isMigratedNativeType(DataProtocolKey key) {
    // Uses the same null-domain fallback to the key's base as `isNativeType`. Unlike
    // `isNativeType`, it never returns true just because the ID is listed.
    Id id = Objects.requireNonNull(key).getId();
    Domain domain = id.getDomain();
    if (domain == null || domain.getDomainName() == null) {
      // if the domain is null or empty, see if the base parses to a valid domain
      domain = Domain.getDomain(key.getBase());
    }
    // Example: a key resolving to `Domain.TP` or `Domain.PP` returns true only when its ID is in
    // neither `NON_NATIVE_IDS` nor `NATIVE_INCLUSION_IDS`. Listed IDs are therefore never reported
    // as migrated native.
    return domain != null && DOMAINS_MIGRATED_TO_NON_NATIVE_TYPE.contains(domain)
        && !NON_NATIVE_IDS.contains(id)
        && !NATIVE_INCLUSION_IDS.contains(id);
  }

  /**
   * Returns true if the key's domain was migrated to native type and its ID is a native inclusion ID.
   */
  public static boolean isMigratedNonNativeType(DataProtocolKey key) {
    Id id = Objects.requireNonNull(key).getId();
    Domain domain = id.getDomain();
    if (domain == null || domain.getDomainName() == null) {
      // if the domain is null or empty, see if the base parses to a valid domain
      domain = Domain.getDomain(key.getBase());
    }
    // Only keys resolving to `Domain.PM` with a listed ID pass. Such a key also passes
    // `isNativeType`, because that check accepts any listed ID first.
    return domain != null && DOMAINS_MIGRATED_TO_NATIVE_TYPE.contains(domain) && NATIVE_INCLUSION_IDS.contains(id);
  }

  public final <T> Map<DataProtocolKey, T> selectMultiple(final Type<T> type, DataProtocolKey... keys) {
    // Key validation happens inside the try, so an invalid key is logged, traced and rethrown like
    // a read failure. The recorder is closed before the catch runs, without `finish` having been
    // called.
    try (DataMetricRecorder r = getMetrics().recordSelectMultiple(getDriverType().getMetricType(), getMetricsPrefix())) {
      validateKeys(keys);
      ReadMultipleResponse<Variant> response = selectMultipleImpl(keys);
      r.finish(response.bytes());
      // The hook returns untyped `Variant` values. They are converted to `T` only after the byte
      // count is recorded.
      return DriverJsonValueTransformer.fromVariants(type, response.value());
    } catch (Throwable t) {
      String message = "Driver select multiple failed.";
      EPExTracingUtils.logAndAddToTrace(LOG, message, t);
      DriverNonSensitiveLogger.nsErrorDriverOperationFailed(DriverOperationFailureType.SELECT_MULTIPLE, t);
      // Rethrown unchanged. Java's precise rethrow allows a `Throwable` here because the try body
      // throws no checked exceptions.
      throw t;
    }
  }

  /**
   * Must return both the found values and the byte size that is reported to the recorder.
   */
  protected abstract ReadMultipleResponse<Variant> selectMultipleImpl(DataProtocolKey[] keys);

  @Override
  public final Map<DataProtocolKey, Variant> getKeyValuePairs(String scope, Domain... domain) {
    // Unlike `selectMultiple`, this performs no key validation and writes no non-sensitive failure
    // log. It returns the hook's `Variant` map as is.
    try (DataMetricRecorder r = getMetrics().recordGetKeyValuePairs(getDriverType().getMetricType(), getMetricsPrefix())) {
      ReadMultipleResponse<Variant> response = getKeyValuePairsImpl(scope, domain);
      r.finish(response.bytes());
      return response.value();
    } catch (Throwable t) {
      EPExTracingUtils.logAndAddToTrace(LOG, "Driver get all key value pairs in scope failed.", t);
      throw t;
    }
  }

  protected abstract ReadMultipleResponse<Variant> getKeyValuePairsImpl(String scope, Domain... domain);

  @Override
  public final Map<DataProtocolKey, Variant> getKeyValuePairsForNodeDefinition(
      String scope, String nodeDefinitionUuid, boolean lowLevel) {
    try (DataMetricRecorder r =
        getMetrics().recordGetKeyValuePairsForNodeDefinition(getDriverType().getMetricType(), getMetricsPrefix())) {
      ReadMultipleResponse<Variant> response = getKeyValuePairsForNodeDefinitionImpl(scope, nodeDefinitionUuid, lowLevel);
      r.finish(response.bytes());
      return response.value();
    } catch (Throwable t) {
      EPExTracingUtils.logAndAddToTrace(LOG, "Driver get key value pairs for node instance uuid failed.", t);
      throw t;
    }
  }

  protected abstract ReadMultipleResponse<Variant> getKeyValuePairsForNodeDefinitionImpl(
      String scope, String nodeDefinitionUuid, boolean lowLevel);

  @Override
  public final Map<DataProtocolKey, Variant> queryChildProcesses(String scope, ChildProcessQueryType queryType) {
    // This recorder takes the number of returned entries as well as the bytes.
    try (DataMetricQueryCountRecorder r = getMetrics().recordQueryChildProcesses(getDriverType().getMetricType(), getMetricsPrefix())) {
      ReadMultipleResponse<Variant> response = queryChildProcessesImpl(scope, queryType);
      // `value()` is read twice, so the hook's response must return the same map both times.
      r.finish(response.bytes(), response.value().size());
      return response.value();
    } catch (Throwable t) {
      EPExTracingUtils.logAndAddToTrace(LOG, "Driver query subprocesses failed.", t);
      throw t;
    }
  }

  protected abstract ReadMultipleResponse<Variant> queryChildProcessesImpl(String scope, ChildProcessQueryType queryType);

  public final Set<DataProtocolKey> queryAllKeys() {
    // Goes through the full scan, so it is recorded as a select and reads every value even though
    // only keys are returned.
    Map<DataProtocolKey, String> resp = getAllKeyValuePairs();
    // `keySet` is a live view backed by the returned map.
    return resp.keySet();
  }

  @Override
  public final Set<DataProtocolKey> queryAllKeysInScope(String scope, int maxItemCount) {
    // There is no catch here: failures propagate without being logged, and the recorder is closed
    // unfinished.
    try (DataMetricRecorder r = getMetrics().recordQueryKeysInScope(getDriverType().getMetricType(), getMetricsPrefix())) {
      Set<DataProtocolKey> keys = queryKeysInScopeImpl(scope, maxItemCount);
      Set<String> bases = keys.stream().map(DataProtocolKey::getKeyAsString)
          .collect(Collectors.toSet());
      // The byte count is estimated from the string forms of the keys. Collecting them into a
      // `Set` first means two keys with the same string count once.
      long bytes = getNumBytes(bases);
      r.finish(bytes);
      return keys;
    }
  }

  /**
   * `maxItemCount` is passed through unchecked; any limit it sets is applied by the subclass.
   */
  protected abstract Set<DataProtocolKey> queryKeysInScopeImpl(String scope, int maxItemCount);

  public final Map<DataProtocolKey, String> getAllKeyValuePairs() {
    try (DataMetricRecorder r = getMetrics().recordSelect(getDriverType().getMetricType(), getMetricsPrefix())) {
      ReadMultipleResponse<String> response = getAllKeyValuePairsImpl();
      // `observe` is called once per returned entry, so a map of three entries gives three
      // observations before `finish`.
      response.value().forEach((k, v) -> r.observe());
      r.finish(response.bytes());
      return response.value();
    } catch (Throwable t) {
      String message = "Driver scan failed.";
      EPExTracingUtils.logAndAddToTrace(LOG, message, t);
      // Failures are logged under the `GET_KEY_VALUE_PAIRS` type even though the metric is
      // recorded as a select.
      DriverNonSensitiveLogger.nsErrorDriverOperationFailed(DriverOperationFailureType.GET_KEY_VALUE_PAIRS, t);
      throw t;
    }
  }

  public DeleteResponse deleteNonPointerKeys(DataProtocolKey[] keys, DeleteConfig deleteConfig) {
    // The subclass hook is passed as the operation the inherited `delete` helper runs.
    return delete(keys, deleteConfig, this::deleteNonPointerKeysImpl);
  }

  public <T> MutateResponse updateNonPointerValue(DataProtocolKey key, Type<T> type, T tValue) {
    // Routes through the inherited `update` helper with the non-pointer hook.
    return update(key, type, tValue, this::updateNonPointerValueImpl);
  }

  public <T> MutateResponse upsertNonPointerValue(DataProtocolKey key, Type<T> type, T tValue) {
    // Routes through the inherited `upsert` helper with the non-pointer hook.
    return upsert(key, type, tValue, this::upsertNonPointerValueImpl);
  }

  public <T> MutateResponse upsertWithExpirationNonPointer(DataProtocolKey key, Type<T> type, T tValue,
      DeleteConfig deleteConfig) {
    // The expiration config travels with the value to the inherited helper, which calls the
    // non-pointer expiration hook.
    return upsertWithExpiration(key, type, tValue, deleteConfig, this::upsertWithExpirationNonPointerImpl);
  }

  /**
   * Receives a request already built by the parent, which includes the pointer flag.
   */
  protected abstract <T> MutateResponse updateNonPointerValueImpl(DriverWriteRequest<T> request);

  protected abstract <T> MutateResponse upsertNonPointerValueImpl(DriverWriteRequest<T> request);

  protected abstract <T> MutateResponse upsertWithExpirationNonPointerImpl(DriverExpirationRequest<T> request);

  protected abstract DeleteResponse deleteNonPointerKeysImpl(
      DataProtocolKey[] keys, DeleteConfig deleteConfig);

  /**
   * Values come back as strings, unlike the `Variant` reads above.
   */
  protected abstract ReadMultipleResponse<String> getAllKeyValuePairsImpl();

  @Override
  public final int addAndGet(DataProtocolKey key, final int delta) {
    // Recorded bytes are always `Integer.BYTES` (4), since only one int crosses the driver.
    try (DataMetricRecorder r = getMetrics().recordAddAndGet(getDriverType().getMetricType(), getMetricsPrefix())) {
      key.validate();
      // General key validation runs first, then the atomic-counter-specific check, both before the
      // hook sees the key.
      key.validateAtomicCounterKey();
      int toIncrement = addAndGetImpl(key, delta);
      r.finish(Integer.BYTES);
      return toIncrement;
    }
  }

  protected abstract int addAndGetImpl(DataProtocolKey key, final int delta);

  @Override
  public final void setAtomicCounterWithExpiration(DataProtocolKey key, final int value, DeleteConfig deleteConfig) {
    try (DataMetricRecorder r = getMetrics().recordSetAtomicCounter(getDriverType().getMetricType(), getMetricsPrefix())) {
      key.validate();
      key.validateAtomicCounterKey();
      Objects.requireNonNull(deleteConfig);
      if (DeleteConfig.IMMEDIATELY == deleteConfig) {
        throw new IllegalArgumentException("The deleteConfig specifies immediate deletion, call deleteKeys instead");
      }
      setAtomicCounterWithExpirationImpl(key, value, deleteConfig);
      r.finish(Integer.BYTES);
    }
  }

  protected abstract void setAtomicCounterWithExpirationImpl(DataProtocolKey key, final int value, DeleteConfig deleteConfig);

  @Override
  public final void setAtomicCounter(DataProtocolKey key, final int value) {
    try (DataMetricRecorder r = getMetrics().recordSetAtomicCounter(getDriverType().getMetricType(), getMetricsPrefix())) {
      key.validate();
      key.validateAtomicCounterKey();
      setAtomicCounterImpl(key, value);
      r.finish(Integer.BYTES);
    }
  }

  protected abstract void setAtomicCounterImpl(DataProtocolKey key, final int value);

  @Override
  public final int getAtomicCounter(DataProtocolKey key) {
    // Only reads after both key checks pass.
    try (DataMetricRecorder r = getMetrics().recordGetAtomicCounter(getDriverType().getMetricType(), getMetricsPrefix())) {
      key.validate();
      key.validateAtomicCounterKey();
      int result = getAtomicCounterImpl(key);
      r.finish(Integer.BYTES);
      return result;
    }
  }

  protected abstract int getAtomicCounterImpl(DataProtocolKey key);

  @Override
  public void indexProcessProperties(DataProtocolKey main, ProcessPropertiesIndexKey indexKey) {
    // Only the main key is validated. The recorded size comes from the index key.
    try (DataMetricRecorder r = getMetrics().recordIndexProcessProperties(getDriverType().getMetricType(), getMetricsPrefix())) {
      main.validate();
      indexProcessPropertiesImpl(main, indexKey);
      r.finish(indexKey.sizeInBytes());
    }
  }

  protected abstract void indexProcessPropertiesImpl(DataProtocolKey main, ProcessPropertiesIndexKey index);

  @Override
  public ProcessSearchResponse getProcessesBySearchCriteria(ProcessSearchRequest processSearchRequest) {
    // Not final, so a subclass may replace this metrics wrapper. The recorded size is the
    // response's own byte size.
    try (DataMetricRecorder r = getMetrics().recordGetProcessesBySearchCriteria(
        getDriverType().getMetricType(),
        getMetricsPrefix())) {
      ProcessSearchResponse result = getProcessesBySearchCriteriaImpl(processSearchRequest);
      r.finish(result.sizeInBytes());
      return result;
    }
  }

  protected abstract ProcessSearchResponse getProcessesBySearchCriteriaImpl(ProcessSearchRequest processSearchRequest);

  @Override
  public ProcessSearchResponse getProcessByUuid(String processUuid) {
    // The UUID is passed through unvalidated. The recorded size comes from the returned response.
    try (DataMetricRecorder r = getMetrics().recordGetProcessByUuid(getDriverType().getMetricType(), getMetricsPrefix())) {
      ProcessSearchResponse result = getProcessByUuidImpl(processUuid);
      r.finish(result.sizeInBytes());
      return result;
    }
  }

  protected abstract ProcessSearchResponse getProcessByUuidImpl(String processUuid);

}
