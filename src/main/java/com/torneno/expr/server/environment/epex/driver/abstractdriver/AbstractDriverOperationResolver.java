/*
 * Commits a batch of pending driver operations in the map's insertion order. Resolved entries and
 * reads are skipped. Upserts and index entries are written as they are met. A delete either
 * becomes an expiring write of its cached upsert or is queued in a per-config delete group. After
 * the loop, the post-resolve hook runs, each group is sent as one `deleteKeys` call, and every
 * entry is marked resolved. Subclasses supply the pre and post hooks and decide how non-atomic
 * writes and index entries are sent.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.common.Grouping;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.driver.inmemory.DefaultDriverOperation;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverDeleteOperation;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverOperation;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverOperationResolver;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverOperationType;
import com.torneno.expr.server.environment.epex.driver.inmemory.IndexDriverOperation;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.environment.epex.logging.DriverNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.DriverOperationFailureType;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public abstract class AbstractDriverOperationResolver implements DriverOperationResolver {
  protected final Driver driver;

  private static final Logger LOG = Logger.getLogger(AbstractDriverOperationResolver.class);

  protected AbstractDriverOperationResolver(Driver driver) {
    // A null driver is rejected at construction, so later calls never check it.
    this.driver = Objects.requireNonNull(driver);
  }

  @Override
  public void resolve(LinkedHashMap<DataProtocolKey, DriverOperation> operations) {
    // Runs once per call, before any operation, even when every entry is already resolved.
    handlePreResolveActions();
    // Keys are grouped by `DeleteConfig`, so each distinct config gives one batched `deleteKeys`
    // call after the loop.
    Grouping<DeleteConfig, DataProtocolKey> groupedDeletes = new Grouping<>();
    // Read once so the trace message is not built for every entry while tracing is off.
    boolean trace = LOG.isTraceEnabled();
    for (Map.Entry<DataProtocolKey, DriverOperation> cacheValue : operations.entrySet()) {
      DriverOperation operation = cacheValue.getValue();
      // Already resolved entries are skipped, so calling resolve again on the same map does not
      // repeat their writes.
      if (operation.isResolved()) {
        continue;
      }
      DataProtocolKey key = cacheValue.getKey();
      if (trace) {
        LOG.trace("Committing: " + key + " with operation: " + operation);
      }
      try {
        switch (operation.getOpType()) {
          case SELECT:
            // Reads have nothing to commit.
            break;
          case DELETE:
            if (operation instanceof DriverDeleteOperation<?>) {
              DriverDeleteOperation<?> driverDeleteOperation = (DriverDeleteOperation<?>) operation;
              handleDriverDeleteOperation(driverDeleteOperation, key, groupedDeletes);
            } else {
              // Thrown inside the try, so the catch below logs it with the key before rethrowing.
              throw new IllegalArgumentException("Delete calls should be wrapped in DriverDeleteOperation, but was called with operation: "
                  + operation);
            }
            break;
          case UPSERT: {
            // The cast assumes every upsert is a `DefaultDriverOperation`; any other type throws
            // `ClassCastException`, which the catch logs.
            DefaultDriverOperation<?> ddo = (DefaultDriverOperation<?>) operation;
            if (key.isAtomicCounter()) {
              driver.setAtomicCounter(key, ddo.getAtomicCounterValue());
            } else {
              handleNonAtomicUpsert(key, ddo);
            }
            break;
          }
          case INDEX: {
            handleIndex(key, (IndexDriverOperation) operation);
            break;
          }
          default:
            throw new ScopeStoreRuntimeException("Unsupported transactional driver access operation");
        }
      } catch (Exception e) {
        String message = "Driver commit failed on DataProtocolKey ";
        EPExTracingUtils.logAndAddToTrace(LOG, message + key + " with value" + operation, e);
        DriverNonSensitiveLogger.nsErrorDriverOperationFailed(DriverOperationFailureType.COMMIT_DATAPROTOCOLKEY, e);
        throw e;
      }
    }
    // Runs after every write and index call, but before the grouped deletes are sent.
    handlePostResolveActions();
    groupedDeletes.apply((deleteConfig, listOfDataProtocolKey) -> {
      driver.deleteKeys(listOfDataProtocolKey.toArray(new DataProtocolKey[0]), deleteConfig);
    });

    // Marks every entry, including skipped reads and entries that were already resolved.
    for (Map.Entry<DataProtocolKey, DriverOperation> entry : operations.entrySet()) {
      entry.getValue().markAsResolved();
    }
  }

  private void handleDriverDeleteOperation(
      DriverDeleteOperation<?> driverDeleteOperation,
      DataProtocolKey key,
      Grouping<DeleteConfig, DataProtocolKey> groupedDeletes) {
    // A delete that replaced a still-pending cached upsert with an expiring config becomes that
    // write plus its expiration, not a delete. Every other delete is queued in its config group.
    if (isNonExpiredCachedWrite(driverDeleteOperation)) {
      if (key.isAtomicCounter()) {
        driver.setAtomicCounterWithExpiration(
            key,
            driverDeleteOperation.getCachedAtomicCounterValue(),
            driverDeleteOperation.getDeleteConfig());
      } else {
        handleNonAtomicUpsertWithExpiration(key, driverDeleteOperation);
      }
    } else {
      groupedDeletes.add(driverDeleteOperation.getDeleteConfig(), key);
    }
  }

  // True for an unresolved cached upsert whose delete config sets an expiration rather than
  // deleting immediately, so the write is committed together with its expiration.
  private boolean isNonExpiredCachedWrite(DriverDeleteOperation<?> driverDeleteOperation) {
    return driverDeleteOperation.existedInCache()
        && DriverOperationType.UPSERT == driverDeleteOperation.getCachedOpType()
        && !driverDeleteOperation.getDeleteConfig().isDeleted()
        && !driverDeleteOperation.isCachedValueResolved();
  }

  /**
   * Runs before the commit loop.
   */
  protected abstract void handlePreResolveActions();

  protected abstract <T> void handleNonAtomicUpsert(DataProtocolKey key, DefaultDriverOperation<T> operation);

  protected abstract <T> void handleNonAtomicUpsertWithExpiration(DataProtocolKey key, DriverDeleteOperation<T> operation);

  protected abstract void handleIndex(DataProtocolKey key, IndexDriverOperation operation);

  /**
   * Runs after the loop, before grouped deletes are sent.
   */
  protected abstract void handlePostResolveActions();

}
