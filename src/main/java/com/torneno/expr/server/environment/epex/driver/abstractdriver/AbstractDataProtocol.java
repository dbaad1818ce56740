/*
 * Wraps each storage driver operation (select, containsKey, insert, update, upsert, upsert with
 * expiration, delete) in one template: open a metric recorder, validate the key or keys, delegate
 * to an abstract Impl method or a supplied function, and report the response's byte count on
 * success. On any exception, a replaceable ExceptionHandler is consulted first, then the failure
 * is logged to the trace and to the non-sensitive driver log, and the original exception is
 * rethrown. Write requests are built by helper methods that convert the value through its Type and
 * reject values whose UTF-8 length exceeds the key's size limit before the driver is called.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.exceptions.ExceptionHandler;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.driverprotocol.BaseDriverProtocol;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.BindingValueSizeException;
import com.torneno.expr.server.environment.epex.logging.DriverNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.DriverOperationFailureType;
import com.torneno.expr.server.environment.epex.metrics.DataMetricRecorder;
import com.torneno.expr.server.environment.epex.metrics.OperationMetricRecorder;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.google.common.base.Utf8;

import java.util.Collection;
import java.util.Objects;

import org.apache.log4j.Logger;

/** Skeletal base implementation of {@link BaseDriverProtocol}. */
public abstract class AbstractDataProtocol extends AbstractMetricsInstrument implements BaseDriverProtocol {

  /**
   * Handler used until setOperationExceptionHandler replaces it; because canHandle returns false,
   * its handle method is not reached from the operation methods here, so failures go straight to
   * logging and rethrow.
   */
  private static final ExceptionHandler DEFAULT_OPERATION_EXCEPTION_HANDLER = new ExceptionHandler() {
    @Override
    public boolean canHandle(Throwable e) {
      return false;
    }

    @Override
    public void handle(Throwable e) {
      throw new UnsupportedOperationException(e);
    }
  };

  private static final Logger LOG = Logger.getLogger(AbstractDataProtocol.class);

  /**
   * Consulted in every operation's catch block before logging; replaced only through
   * setOperationExceptionHandler.
   */
  private ExceptionHandler operationExceptionHandler = DEFAULT_OPERATION_EXCEPTION_HANDLER;

  protected AbstractDataProtocol(StorageDomain storageDomain) {
    super(storageDomain);
  }

  @Override
  public <T> Box<T> select(DataProtocolKey key, Type<T> type) {
    // The recorder is closed by try-with-resources before the catch block runs; finish, and with
    // it the byte count, is reached only when selectImpl returns.
    try (DataMetricRecorder r = getMetrics().recordSelect(getDriverType().getMetricType(), getMetricsPrefix())) {
      // Validation runs inside the try, so an invalid key is also passed to the handler, logged
      // and rethrown.
      key.validate();
      ReadResponse<T> response = selectImpl(key, type);
      r.finish(response.bytes());
      return response.value();
    } catch (Exception e) {
      // A handler that claims the exception may throw its own; if handle returns normally,
      // execution falls through and the original exception is still logged and rethrown.
      if (operationExceptionHandler.canHandle(e)) {
        operationExceptionHandler.handle(e);
      }

      String message = "Driver select failed.";
      EPExTracingUtils.logAndAddToTrace(LOG, message, e);
      DriverNonSensitiveLogger.nsErrorDriverOperationFailed(
          DriverOperationFailureType.SELECT,
          e);
      // Rethrows the same exception object, so callers see the type thrown by the driver or
      // validation.
      throw e;
    }
  }

  protected abstract <T> ReadResponse<T> selectImpl(DataProtocolKey key, Type<T> type);

  /**
   * Final, unlike the other operations, so subclasses change its behaviour only through
   * containsKeyImpl.
   */
  public final boolean containsKey(DataProtocolKey key) {
    try (
        OperationMetricRecorder r = getMetrics().recordContainsKey(getDriverType().getMetricType(),
            getMetricsPrefix())
    ) {
      key.validate();
      boolean containsKey = containsKeyImpl(key);
      // finish takes no byte total here, unlike the data operations that report response bytes.
      r.finish();
      return containsKey;
    } catch (Exception e) {
      if (operationExceptionHandler.canHandle(e)) {
        operationExceptionHandler.handle(e);
      }

      String message = "Driver containsKey failed.";
      EPExTracingUtils.logAndAddToTrace(LOG, message, e);
      DriverNonSensitiveLogger.nsErrorDriverOperationFailed(
          DriverOperationFailureType.CONTAINS_KEY,
          e);
      throw e;
    }
  }

  protected abstract boolean containsKeyImpl(DataProtocolKey key);

  public <T> void insert(DataProtocolKey key, Type<T> type, T value) {
    try (DataMetricRecorder r = getMetrics().recordInsert(getDriverType().getMetricType(), getMetricsPrefix())) {
      key.validate();
      // The request is built and size-checked before insertImpl, so an oversized value fails here
      // with BindingValueSizeException without reaching the driver.
      DriverWriteRequest<T> request = createMutateRequest(key, type, value);
      MutateResponse response = insertImpl(request);
      r.finish(response.bytes());
    } catch (Exception e) {
      if (operationExceptionHandler.canHandle(e)) {
        operationExceptionHandler.handle(e);
      }

      String message = "Driver insert failed.";
      EPExTracingUtils.logAndAddToTrace(LOG, message, e);
      DriverNonSensitiveLogger.nsErrorDriverOperationFailed(
          DriverOperationFailureType.INSERT,
          e);
      throw e;
    }
  }

  protected abstract <T> MutateResponse insertImpl(DriverWriteRequest<T> request);

  public <T> void update(DataProtocolKey key, Type<T> type, T value) {
    // Calls updateImpl directly rather than through the function-taking overload; both record
    // under update metrics and report failures as UPDATE.
    try (DataMetricRecorder r = getMetrics().recordUpdate(getDriverType().getMetricType(), getMetricsPrefix())) {
      key.validate();
      DriverWriteRequest<T> request = createMutateRequest(key, type, value);
      MutateResponse response = updateImpl(request);
      r.finish(response.bytes());
    } catch (Exception e) {
      if (operationExceptionHandler.canHandle(e)) {
        operationExceptionHandler.handle(e);
      }

      String message = "Driver update failed.";
      EPExTracingUtils.logAndAddToTrace(LOG, message, e);
      DriverNonSensitiveLogger.nsErrorDriverOperationFailed(
          DriverOperationFailureType.UPDATE,
          e);
      throw e;
    }
  }

  /**
   * Runs an update through the given DriverWriteFunction, recording update metrics.
   */
  <T> MutateResponse update(DataProtocolKey key, Type<T> type, T value, DriverWriteFunction request) {
    // Same flow as the public update, but the write step is the supplied function and its
    // MutateResponse is returned, letting package code reuse the metrics, validation and error
    // handling around a different write.
    try (DataMetricRecorder r = getMetrics().recordUpdate(getDriverType().getMetricType(), getMetricsPrefix())) {
      key.validate();
      DriverWriteRequest<T> driverRequest = createMutateRequest(key, type, value);
      MutateResponse response = request.write(driverRequest);
      r.finish(response.bytes());
      return response;
    } catch (Exception e) {
      if (operationExceptionHandler.canHandle(e)) {
        operationExceptionHandler.handle(e);
      }

      String message = "Driver update failed.";
      EPExTracingUtils.logAndAddToTrace(LOG, message, e);
      DriverNonSensitiveLogger.nsErrorDriverOperationFailed(
          DriverOperationFailureType.UPDATE,
          e);
      throw e;
    }
  }

  protected abstract <T> MutateResponse updateImpl(DriverWriteRequest<T> request);

  @Override
  public <T> void upsert(DataProtocolKey key, Type<T> type, T value) {
    // Routes through the function-taking overload with upsertImpl as the write step, discarding
    // the returned response.
    upsert(key, type, value, this::upsertImpl);
  }

  /**
   * Runs an upsert through the given DriverWriteFunction, recording upsert metrics.
   */
  <T> MutateResponse upsert(DataProtocolKey key, Type<T> type, T value, DriverWriteFunction request) {
    try (DataMetricRecorder r = getMetrics().recordUpsert(getDriverType().getMetricType(), getMetricsPrefix())) {
      key.validate();
      DriverWriteRequest<T> driverRequest = createMutateRequest(key, type, value);
      MutateResponse response = request.write(driverRequest);
      r.finish(response.bytes());
      return response;
    } catch (Exception e) {
      if (operationExceptionHandler.canHandle(e)) {
        operationExceptionHandler.handle(e);
      }

      String message = "Driver upsert failed.";
      EPExTracingUtils.logAndAddToTrace(LOG, message, e);
      DriverNonSensitiveLogger.nsErrorDriverOperationFailed(
          DriverOperationFailureType.UPSERT,
          e);
      throw e;
    }
  }

  protected abstract <T> MutateResponse upsertImpl(DriverWriteRequest<T> request);

  @Override
  public <T> void upsertWithExpiration(DataProtocolKey key, Type<T> type, T value, DeleteConfig deleteConfig) {
    // Recorded under upsert metrics, and failures are reported as UPSERT, the same as a plain
    // upsert.
    try (DataMetricRecorder r = getMetrics().recordUpsert(getDriverType().getMetricType(), getMetricsPrefix())) {
      key.validate();
      // A null deleteConfig throws NullPointerException, which, being inside the try, is logged
      // and rethrown like a driver failure.
      Objects.requireNonNull(deleteConfig);
      // Identity comparison against the constant; immediate removal is left to deleteKeys.
      if (DeleteConfig.IMMEDIATELY == deleteConfig) {
        throw new IllegalArgumentException("The deleteConfig specifies immediate deletion, call deleteKeys instead");
      }

      DriverExpirationRequest<T> request = createMutateExpirationRequest(key, type, value, deleteConfig);
      MutateResponse response = upsertWithExpirationImpl(request);
      r.finish(response.bytes());
    } catch (Exception e) {
      if (operationExceptionHandler.canHandle(e)) {
        operationExceptionHandler.handle(e);
      }

      String message = "Driver upsert with expiration failed.";
      EPExTracingUtils.logAndAddToTrace(LOG, message, e);
      DriverNonSensitiveLogger.nsErrorDriverOperationFailed(
          DriverOperationFailureType.UPSERT,
          e);
      throw e;
    }
  }

  /**
   * Runs an upsert with expiration through the given DriverExpirationFunction, recording upsert metrics.
   */
  <T> MutateResponse upsertWithExpiration(
      DataProtocolKey key,
      Type<T> type,
      T value,
      DeleteConfig deleteConfig,
      DriverExpirationFunction request
  ) {
    // Mirrors the public upsertWithExpiration, but the expiring write is the supplied function and
    // its response is returned.
    try (DataMetricRecorder r = getMetrics().recordUpsert(getDriverType().getMetricType(), getMetricsPrefix())) {
      key.validate();
      Objects.requireNonNull(deleteConfig);
      if (DeleteConfig.IMMEDIATELY == deleteConfig) {
        throw new IllegalArgumentException("The deleteConfig specifies immediate deletion, call deleteKeys instead");
      }

      DriverExpirationRequest<T> driverRequest = createMutateExpirationRequest(key, type, value, deleteConfig);
      MutateResponse response = request.expire(driverRequest);
      r.finish(response.bytes());
      return response;
    } catch (Exception e) {
      if (operationExceptionHandler.canHandle(e)) {
        operationExceptionHandler.handle(e);
      }

      String message = "Driver upsert with expiration failed.";
      EPExTracingUtils.logAndAddToTrace(LOG, message, e);
      DriverNonSensitiveLogger.nsErrorDriverOperationFailed(
          DriverOperationFailureType.UPSERT,
          e);
      throw e;
    }
  }

  protected abstract <T> MutateResponse upsertWithExpirationImpl(DriverExpirationRequest<T> request);

  @Override
  public DeleteResponse deleteKeys(DataProtocolKey[] keys, DeleteConfig deleteConfig) {
    // Delegates to delete with deleteKeysImpl as the driver step.
    return delete(keys, deleteConfig, this::deleteKeysImpl);
  }

  protected abstract DeleteResponse deleteKeysImpl(DataProtocolKey[] keys, DeleteConfig deleteConfig);

  /**
   * The deleteConfig is passed through unchecked here; unlike the upsert-with-expiration paths,
   * IMMEDIATELY is accepted.
   */
  DeleteResponse delete(DataProtocolKey[] keys, DeleteConfig deleteConfig, DriverDeleteFunction request) {
    try (DataMetricRecorder r = getMetrics().recordDelete(getDriverType().getMetricType(), getMetricsPrefix())) {
      // A null array skips validation and is still handed to the delete function.
      validateKeys(keys);
      DeleteResponse response = request.delete(keys, deleteConfig);
      r.finish(response.bytes());
      return response;
    } catch (Exception e) {
      if (operationExceptionHandler.canHandle(e)) {
        operationExceptionHandler.handle(e);
      }

      String message = "Driver delete failed.";
      EPExTracingUtils.logAndAddToTrace(LOG, message, e);
      DriverNonSensitiveLogger.nsErrorDriverOperationFailed(
          DriverOperationFailureType.DELETE,
          e);
      throw e;
    }
  }

  public void setOperationExceptionHandler(ExceptionHandler exceptionHandler) {
    // Null is rejected so the catch blocks always have a handler to consult.
    operationExceptionHandler = Objects.requireNonNull(exceptionHandler);
  }

  public static long getNumBytes(String string) {
    // Counts UTF-8 bytes, not chars: "abc" gives 3, "é" gives 2, and null gives 0.
    return string == null ? 0L : Utf8.encodedLength(string);
  }

  protected long getNumBytes(Collection<String> strings) {
    // Sums per-string UTF-8 lengths; an empty collection yields 0 and null elements add 0.
    long numBytes = 0L;
    for (String string : strings) {
      numBytes += getNumBytes(string);
    }
    return numBytes;
  }

  protected static void validateKeys(DataProtocolKey[] keys) {
    if (keys == null) {
      return;
    }

    // Each element must be non-null, since validate is called on it directly; the first invalid
    // key ends the loop with its exception.
    for (DataProtocolKey key : keys) {
      key.validate();
    }
  }

  protected <T> DriverExpirationRequest<T> createMutateExpirationRequest(
      DataProtocolKey key,
      Type<T> type,
      T value,
      boolean isPointer,
      DeleteConfig deleteConfig) {
    // The value is converted with type.valueOf before being stored; the size check below then
    // measures the request's string value.
    DriverExpirationRequest<T> request = new DriverExpirationRequestBuilder<T>().setKey(key).setValue(type.valueOf(value))
        .setIsPointer(isPointer).setDeleteConfig(deleteConfig).build();
    validateBindingValueSize(request);
    return request;
  }

  protected <T> DriverExpirationRequest<T> createMutateExpirationRequest(
      DataProtocolKey key,
      Type<T> type,
      T value,
      DeleteConfig deleteConfig) {
    // Non-pointer form, used by both upsertWithExpiration paths.
    return createMutateExpirationRequest(key, type, value, false, deleteConfig);
  }

  protected <T> DriverWriteRequest<T> createMutateRequest(DataProtocolKey key, Type<T> type, T value) {
    // Defaults isPointer to false; insert, update and upsert all build their requests through this
    // form.
    return createMutateRequest(key, type, value, false);
  }

  protected <T> DriverWriteRequest<T> createMutateRequest(DataProtocolKey key, Type<T> type, T value, boolean isPointer) {
    DriverWriteRequest<T> request = new DriverWriteRequestBuilder<T>().setKey(key).setValue(type.valueOf(value))
        .setIsPointer(isPointer)
        .build();
    validateBindingValueSize(request);
    return request;
  }

  /** Validates that the size for the value does not exceed the set limit. */
  protected <T> void validateBindingValueSize(DriverWriteRequest<T> writeRequest) throws BindingValueSizeException {
    // Example: with a limit of 4, "abcd" (4 bytes) passes because only a strictly larger count
    // fails, while "abcé" (5 bytes) throws; a null string value counts as 0 bytes.
    long numBytes = getNumBytes(writeRequest.getStringValue());
    // The limit is looked up from the request's key, so the allowed size can differ from key to
    // key.
    long valueSizeLimitBytes = getValueSizeLimitBytes(writeRequest.getKey());
    if (numBytes > valueSizeLimitBytes) {
      throw new BindingValueSizeException(writeRequest.getKey(), numBytes, valueSizeLimitBytes);
    }
  }
}
