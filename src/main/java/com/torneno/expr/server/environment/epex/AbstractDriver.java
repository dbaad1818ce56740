/*
 * Provides the shared skeleton for storage drivers. Each public operation opens a metric recorder
 * from the application-context collector, labelled with the driver name and storage domain, calls
 * an abstract hook for the actual storage work, and records the bytes moved. Values are converted
 * to and from JSON through one shared transformer, and JSON is checked against the configured size
 * limit before it is written. Keys in the PP domain holding map values take a separate path in
 * which the subclass receives the recorder and must finish it itself. Most operations log and
 * trace a failure before rethrowing it.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.exceptions.ProcessVariableSizeException;
import com.torneno.expr.server.environment.epex.metrics.DataMetricRecorder;
import com.torneno.expr.server.environment.epex.metrics.DriverMetricsCollectorImpl;
import com.torneno.expr.server.environment.epex.metrics.OperationMetricRecorder;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.log4j.Logger;

public abstract class AbstractDriver implements Driver {
  public static final String MISSING_KEY_ADDANDGET_ERROR = "Cannot add to key, as value does not exist";
  private static final Logger LOG = Logger.getLogger(AbstractDriver.class);
  /**
   * This single static instance is shared by all drivers, and every JSON conversion in this class
   * goes through it.
   */
  private static final DriverValueTransformer jsonTransformer = DriverValueTransformer.create();
  /**
   * Read once when the class loads; validatePvSize reads the size limit from it on each call.
   */
  private static final EPExConfiguration EPEX_CONFIG = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
  /**
   * Passed with the driver name as a label to every metric recorder this class opens.
   */
  protected final String storageDomain;

  protected AbstractDriver(final String storageDomain) {
    this.storageDomain = storageDomain;
  }

  /**
   * Returns the size of the string in bytes using the platform's default charset, or 0 for null.
   */
  public static long getNumBytes(final String string) {
    if (string == null) {
      return 0;
    }
    // The count depends on the JVM default charset; for example, "é" is 2 bytes in UTF-8 but 1
    // byte in ISO-8859-1.
    return string.getBytes(Charset.defaultCharset()).length;
  }

  /**
   * Adds up the byte count of each element, so null elements count as 0 and an empty collection
   * gives 0.
   */
  protected long getNumBytes(final Collection<String> values) {
    long numBytes = 0;
    for (final String value : values) {
      numBytes += getNumBytes(value);
    }
    return numBytes;
  }

  /**
   * Keeps each key and parses its value on its own; if any value fails to parse, the exception
   * propagates and the partly built map is discarded.
   */
  protected <T> Map<DataProtocolKey, T> fromJson(final Type<T> type, final Map<DataProtocolKey, String> mapOfJson) {
    final Map<DataProtocolKey, T> result = new HashMap<>();
    for (final Entry<DataProtocolKey, String> entry : mapOfJson.entrySet()) {
      result.put(entry.getKey(), fromJson(type, entry.getValue()));
    }
    return result;
  }

  protected <T> T fromJson(final Type<T> type, final String json) {
    return jsonTransformer.fromJson(type, json);
  }

  /**
   * The byte length of the JSON must not exceed the limit; with a limit of 100, a 100-byte value
   * passes and a 101-byte value throws. The message names only the key's base.
   */
  protected void validatePvSize(final DataProtocolKey key, final String value) throws ProcessVariableSizeException {
    if (getNumBytes(value) > EPEX_CONFIG.getPvSizeLimit()) {
      throw new ProcessVariableSizeException(String
          .format("This activity contained %s with data in excess of defined limits for a process.", key.getBase()));
    }
  }

  protected <T> String toJson(final Type<T> type, final T value) {
    return jsonTransformer.toJson(type, value);
  }

  /**
   * For PP-domain keys, selectFromMapImpl receives the recorder and must finish it itself, and
   * assertFinished checks that it did. For other keys, the raw JSON is fetched, its size is
   * recorded, and only then is it parsed. The recorder is closed by try-with-resources before the
   * catch block logs the error.
   */
  public final <T> Box<T> select(final DataProtocolKey key, final Type<T> type) {
    try (DataMetricRecorder r = getMetrics().recordSelect(getDriverName(), storageDomain)) {
      if (key.getId().getDomain().equals(Domain.PP)) {
        final Box<T> box = selectFromMapImpl(key, type, r);
        r.assertFinished();
        return box;
      }
      final Box<String> resultJson = selectImpl(key, type);
      // An empty result is recorded as 0 bytes through the "" fallback.
      r.finish(getNumBytes(resultJson.openOrElse("")));
      // An empty box is returned without calling the transformer.
      return resultJson.isEmpty() ? Box.empty() : Box.of(fromJson(type, resultJson.open()));
    } catch (final Throwable t) {
      EPExTracingUtils.logAndAddToTrace(LOG, "Driver select failed.", t);
      throw t;
    }
  }

  protected abstract <T> Box<String> selectImpl(DataProtocolKey key, Type<T> type);
  protected abstract <T> Box<T> selectFromMapImpl(DataProtocolKey key, Type<T> type, DataMetricRecorder r);

  /**
   * The size recorded is the sum over all returned JSON values, and it is recorded before parsing,
   * so a parse failure still leaves the size recorded.
   */
  public <T> Map<DataProtocolKey, T> select(final DataProtocolKey[] keys, final Type<T> type) {
    try (DataMetricRecorder r = getMetrics().recordSelectMultiple(getDriverName(), storageDomain)) {
      final Map<DataProtocolKey, String> mapOfJson = selectImpl(keys);
      r.finish(getNumBytes(mapOfJson.values()));
      return fromJson(type, mapOfJson);
    } catch (final Throwable t) {
      EPExTracingUtils.logAndAddToTrace(LOG, "Driver select multiple failed.", t);
      throw t;
    }
  }

  protected abstract Map<DataProtocolKey, String> selectImpl(DataProtocolKey[] keys);

  /**
   * The recorded size is the total byte count of the returned base names.
   */
  public Set<String> selectAllBasesInScope(final String scope) {
    try (DataMetricRecorder r = getMetrics().recordSelectAllBasesInScope(getDriverName(), storageDomain)) {
      final Set<String> bases = selectAllBasesInScopeImpl(scope);
      r.finish(getNumBytes(bases));
      return bases;
    } catch (final Throwable t) {
      EPExTracingUtils.logAndAddToTrace(LOG, "Driver select all bases in scope failed.", t);
      throw t;
    }
  }

  protected abstract Set<String> selectAllBasesInScopeImpl(String scope);

  /**
   * Uses an operation recorder, which takes no byte count, because only a boolean comes back.
   */
  @Override
  public final boolean containsKey(final DataProtocolKey key) {
    try (OperationMetricRecorder r = getMetrics().recordContainsKey(getDriverName(), storageDomain)) {
      final boolean containsKey = containsKeyImpl(key);
      r.finish();
      return containsKey;
    } catch (final Throwable t) {
      EPExTracingUtils.logAndAddToTrace(LOG, "Driver containsKey failed.", t);
      throw t;
    }
  }

  protected abstract boolean containsKeyImpl(DataProtocolKey key);

  /**
   * Map values under PP-domain keys go to the dictionary overload, which skips JSON conversion and
   * size validation and must finish the recorder itself. Every other value is serialized and
   * validated before insertImpl runs, so an oversized value is rejected before anything is
   * written. Its bytes are recorded only after the write succeeds.
   */
  public final <T> void insert(final DataProtocolKey key, final Type<T> type, final T value, final AnnotationList metadata) {
    try (DataMetricRecorder r = getMetrics().recordInsert(getDriverName(), storageDomain)) {
      // Both conditions must hold; a map value under a key in any other domain is stored as JSON.
      if (type.equals(Type.MAP) && key.getId().getDomain().equals(Domain.PP)) {
        insertImpl(key, (Type<Map>) type, (ImmutableDictionary) value, metadata, r);
        r.assertFinished();
        return;
      }
      final String jsonValue = toJson(type, value);
      validatePvSize(key, jsonValue);
      insertImpl(key, jsonValue, metadata);
      r.finish(getNumBytes(jsonValue));
    } catch (final Throwable t) {
      EPExTracingUtils.logAndAddToTrace(LOG, "Driver insert failed.", t);
      throw t;
    }
  }

  protected abstract void insertImpl(final DataProtocolKey key, String json, final AnnotationList metadata);
  protected abstract void insertImpl(final DataProtocolKey key, Type<Map> type, ImmutableDictionary value, final AnnotationList metadata, DataMetricRecorder r);

  /**
   * Follows the same two paths as insert, in the same order: serialize, validate, write, then
   * record.
   */
  public final <T> void update(final DataProtocolKey key, final Type<T> type, final T value, final AnnotationList metadata) {
    try (DataMetricRecorder r = getMetrics().recordUpdate(getDriverName(), storageDomain)) {
      if (type.equals(Type.MAP) && key.getId().getDomain().equals(Domain.PP)) {
        updateImpl(key, (Type<Map>) type, (ImmutableDictionary) value, metadata, r);
        r.assertFinished();
        return;
      }
      final String jsonValue = toJson(type, value);
      validatePvSize(key, jsonValue);
      updateImpl(key, jsonValue, metadata);
      r.finish(getNumBytes(jsonValue));
    } catch (final Throwable t) {
      EPExTracingUtils.logAndAddToTrace(LOG, "Driver update failed.", t);
      throw t;
    }
  }

  protected abstract void updateImpl(final DataProtocolKey key, String json, final AnnotationList metadata);
  protected abstract void updateImpl(final DataProtocolKey key, Type<Map> type, ImmutableDictionary value, final AnnotationList metadata, DataMetricRecorder r);

  @Override
  public final <T> void upsert(final DataProtocolKey key, final Type<T> type, final T value, final AnnotationList metadata) {
    try (DataMetricRecorder r = getMetrics().recordUpsert(getDriverName(), storageDomain)) {
      if (type.equals(Type.MAP) && key.getId().getDomain().equals(Domain.PP)) {
        upsertImpl(key, (Type<Map>) type, (ImmutableDictionary) value, metadata, r);
        r.assertFinished();
        return;
      }
      final String jsonValue = toJson(type, value);
      validatePvSize(key, jsonValue);
      upsertImpl(key, jsonValue, metadata);
      r.finish(getNumBytes(jsonValue));
    }
  }

  protected abstract void upsertImpl(final DataProtocolKey key, String json, final AnnotationList metadata);
  protected abstract void upsertImpl(final DataProtocolKey key, Type<Map> type, ImmutableDictionary value, final AnnotationList metadata, DataMetricRecorder r);

  /**
   * Records under the batch-delete metric and counts no bytes.
   */
  public final void deleteKeyWithPrefix(final DataProtocolKey[] keyPrefixes) {
    try (OperationMetricRecorder r = getMetrics().recordBatchDelete(getDriverName(), storageDomain)) {
      deleteKeyWithPrefixImpl(keyPrefixes);
      r.finish();
    }
  }

  protected abstract void deleteKeyWithPrefixImpl(final DataProtocolKey[] keyPrefixes);

  /**
   * Shares the batch-delete metric with deleteKeyWithPrefix, so the two operations cannot be told
   * apart in the metrics.
   */
  public final void deleteKeyOfType(final DataProtocolKey[] keyPrefixes, final Type[] typeOfKeyValue) {
    try (OperationMetricRecorder r = getMetrics().recordBatchDelete(getDriverName(), storageDomain)) {
      deleteKeyOfTypeImpl(keyPrefixes, typeOfKeyValue);
      r.finish();
    }
  }

  protected abstract void deleteKeyOfTypeImpl(final DataProtocolKey[] keyPrefixes, final Type[] typeOfKeyValue);

  /**
   * The recorded size is always Integer.BYTES (4), whatever the delta or the result. The value
   * returned is whatever addAndGetImpl returns.
   */
  public final int addAndGet(final DataProtocolKey key, final int delta) {
    try (DataMetricRecorder r = getMetrics().recordAddAndGet(getDriverName(), storageDomain)) {
      final int toIncrement = addAndGetImpl(key, delta);
      r.finish(Integer.BYTES);
      return toIncrement;
    }
  }

  /**
   * Records a fixed 4 bytes, like the other counter operations.
   */
  public final void setAtomicCounter(final DataProtocolKey key, final int value) {
    try (DataMetricRecorder r = getMetrics().recordSetAtomicCounter(getDriverName(), storageDomain)) {
      setAtomicCounterImpl(key, value);
      r.finish(Integer.BYTES);
    }
  }

  protected abstract int addAndGetImpl(final DataProtocolKey key, final int delta);

  protected abstract void setAtomicCounterImpl(final DataProtocolKey key, final int value);

  /**
   * Records a fixed 4 bytes and returns the counter value from the hook unchanged.
   */
  public final int getAtomicCounter(final DataProtocolKey key) {
    try (DataMetricRecorder r = getMetrics().recordGetAtomicCounter(getDriverName(), storageDomain)) {
      final int result = getAtomicCounterImpl(key);
      r.finish(Integer.BYTES);
      return result;
    }
  }

  protected abstract int getAtomicCounterImpl(final DataProtocolKey key);

  /**
   * Each entry gets its own insert recorder, and its JSON is passed on as given, without size
   * validation. The first failure stops the loop, after earlier entries have already been passed
   * to uploadFromJsonImpl.
   */
  public final void uploadFromJson(final Map<DataProtocolKey, String> store) {
    for (final Entry<DataProtocolKey, String> entry : store.entrySet()) {
      try (DataMetricRecorder r = getMetrics().recordInsert(getDriverName(), storageDomain)) {
        final String json = entry.getValue();
        uploadFromJsonImpl(entry.getKey(), json);
        r.finish(getNumBytes(json));
      } catch (final Throwable t) {
        EPExTracingUtils.logAndAddToTrace(LOG, "Driver uploadFromJson failed.", t);
        throw t;
      }
    }
  }

  protected abstract void uploadFromJsonImpl(final DataProtocolKey key, final String json);

  public final Map<DataProtocolKey, String> downloadJsonIntoMap() {
    final Map<DataProtocolKey, String> store = new HashMap<>();
    try (DataMetricRecorder r = getMetrics().recordSelect(getDriverName(), storageDomain)) {
      // The hook calls this handler once per stored entry. Each call observes the entry and
      // records its size on the same recorder; if a key is repeated, the later value replaces the
      // earlier one in the map.
      downloadJsonIntoMapImpl(((key, json) -> {
        store.put(key, json);
        r.observe();
        r.finish(getNumBytes(json));
      }));
    } catch (final Throwable t) {
      EPExTracingUtils.logAndAddToTrace(LOG, "Driver downloadJsonIntoMap failed.", t);
      throw t;
    }
    return store;
  }

  protected abstract void downloadJsonIntoMapImpl(final BiConsumer<DataProtocolKey, String> handler);

  /**
   * Downloads every stored value only to return the keys of the resulting map.
   */
  public Iterable<DataProtocolKey> keys() {
    final Map<DataProtocolKey, String> map = downloadJsonIntoMap();
    return map.keySet();
  }

  /**
   * Looks the collector up in the application context on every call instead of holding it in a
   * field.
   */
  protected DriverMetricsCollectorImpl getMetrics() {
    return ApplicationContextHolder.getBean(DriverMetricsCollectorImpl.class);
  }

  /**
   * Used as the driver label on every metric this class records.
   */
  public abstract String getDriverName();
}
