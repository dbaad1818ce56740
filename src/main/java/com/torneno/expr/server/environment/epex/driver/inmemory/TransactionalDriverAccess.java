/*
 * Buffers binding writes, deletes, counter changes and index requests as DriverOperation entries
 * in a DriverOperationCache, grouped by scope and then by commit stage. Nothing is written until
 * commitToDriver, which hands each stage's key-to-operation map to the DriverOperationResolver.
 * Reads go through the same cache, so a later select in the same unit of work sees earlier
 * buffered writes. Writes to an indexed key rebuild the whole value at the root key and buffer
 * that. invalidateCache clears all pending operations.
 */
package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.binding.IdScopeInfo;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriver;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;
import com.torneno.expr.server.environment.epex.exceptions.BindingValueSizeException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.environment.epex.logging.DriverNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metrics.TransactionalDriverMetricsCollector;
import com.torneno.tracing.TracingHelper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TransactionalDriverAccess implements DriverAccess {

    private final Driver driver;
    private final DriverOperationResolver driverOperationResolver;
    /**
     * Shared state for every method: it holds pending operations until commitToDriver resolves
     * them or invalidateCache clears them. addAndGet also uses it as its lock.
     */
    private final DriverOperationCache cache;

    public TransactionalDriverAccess(Driver underlyingDriver, DriverOperationResolver driverOperationResolver) {
        this.driver = Objects.requireNonNull(underlyingDriver, "Transactional Driver Access requires an underlying driver");
        // Not null-checked here; only commitToDriver requires a resolver, so read and buffer work
        // is possible without one.
        this.driverOperationResolver = driverOperationResolver;
        this.cache = new DriverOperationCache(driver, TransactionalDriverMetricsCollector.METRICS_COLLECTOR);
    }

    @Override
    public Value selectValue(Type declaredTypeOfRootKey, DataProtocolKey key) {
        // Counted on every select, including atomic-counter keys that return before the cache
        // lookup below.
        TransactionalDriverMetricsCollector.METRICS_COLLECTOR.incrementCacheAccesses();
        DataProtocolKey rootKey = Objects.requireNonNull(key).getRootKey();
        // Counter keys ignore the declared type and any indices and return the cached counter as
        // an INTEGER value.
        if (rootKey.isAtomicCounter()) {
            return Type.INTEGER.valueOf(getAtomicCounter(rootKey));
        }
        DriverOperation<?> operation = cache.getOperation(rootKey, declaredTypeOfRootKey, true);
        Box boxedValue = operation.getValue(declaredTypeOfRootKey);
        // An operation with no boxed value yields the declared type's null value rather than null.
        if (boxedValue == null) {
            return declaredTypeOfRootKey.valueOf(null);
        }
        Value<?> rootValue = declaredTypeOfRootKey.valueOf(boxedValue.openOrElse(null));
        Value<?>[] indicesAsValues = key.getIndicesAsValues();
        // With indices, the whole root value is read and the indexed element picked from it. For
        // example, a key for a[2] selects index 2 of the value stored at a.
        if (emptyIndices(indicesAsValues)) {
            return rootValue;
        } else {
            return rootValue.select(indicesAsValues, DefaultSession.getDefaultSession());
        }
    }

    /**
     * Varies from super.updateValueByBinaryOperator in that it will use the cached value to perform the binary operation.
     */
    @Override
    public void updateValueByBinaryOperator(DataProtocolKey key, Type declaredTypeOfRootKey, Value rightOperand, AnnotationList annotationList, Lex.Token
            operator, Session session) {
        // Plain assignment is rejected because it has no left operand to combine; it must go
        // through updateValue or insertValue.
        EPExPreconditions.checkArgument(operator != Lex.Token.ASSIGN, "This updateValue only supports binary operators");
        Objects.requireNonNull(key);
        final Value leftOperand;
        // Each stage is wrapped separately so the ScopeStoreRuntimeException says whether the
        // select, the operator or the write failed.
        try {
            leftOperand = selectValue(declaredTypeOfRootKey, key);
        } catch (Exception e) {
            throw new ScopeStoreRuntimeException("Failed to select value of type [" + declaredTypeOfRootKey.getTypeName() + "]", e);
        }
        final Value assignValue;
        try {
            assignValue = applyBinaryOperator(leftOperand, operator, rightOperand, key, session);
        } catch (Exception e) {
            throw new ScopeStoreRuntimeException("Failed to apply operator [" + operator + "] on type [" + leftOperand.getType().getTypeName()
                    + "]" + " with type [" + rightOperand.getType().getTypeName() + "]", e);
        }
        try {
            // Goes through updateValue and then insertValue, so the buffered write uses the
            // default session, not the session passed in.
            updateValue(key, declaredTypeOfRootKey, assignValue, annotationList);
        } catch (Exception e) {
            throw new ScopeStoreRuntimeException("Failed to update value of type [" + declaredTypeOfRootKey.getTypeName() + "] with value of "
                    + "type [" + assignValue.getType() + "]", e);
        }
    }

    @Override
    public void updateValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList) {
        // Updates and inserts are the same here: both become an UPSERT operation in the cache.
        insertValue(key, declaredTypeOfRootKey, assignValue, annotationList);
    }

    @Override
    public void updateValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList, Session session) {
        insertValue(key, declaredTypeOfRootKey, assignValue, annotationList, session);
    }

    /**
     * Unlike {@link WriteThroughDriverAccess}, in a transactional driver, this does not go to the driver directly, but rather uses the cache.
     */
    @Override
    public void insertValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList) {
        insertValue(key, declaredTypeOfRootKey, assignValue, annotationList, DefaultSession.getDefaultSession());
    }

    /**
     * Writes the value into the cache. When the key has indices, the value at the root key is updated at those indices and cast to the
     * declared type before being stored.
     */
    @Override
    public void insertValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList, Session session) {
        if (emptyIndices(Objects.requireNonNull(key).getIndicesAsValues())) {
            // we potentially need to cast
            if (declaredTypeOfRootKey.equals(assignValue.getType())){
                upsert(key, assignValue, annotationList);
            } else {
                Value valueToInsert = declaredTypeOfRootKey.cast(assignValue, session);
                upsert(key, valueToInsert, annotationList);
            }
        } else {
            // case of updating an index
            DataProtocolKey rootKey = key.getRootKey();
            // Read the current root value from the cache, then modify it at the indices. Only the
            // full root value is ever buffered, never an element on its own.
            DriverOperation<?> existingOperationAtRootKey = cache.getOperation(rootKey, declaredTypeOfRootKey, true);
            Value<?> priorValueAtRootKey;
            if (existingOperationAtRootKey == null) { // not in cache and not in driver
                priorValueAtRootKey = declaredTypeOfRootKey.valueOf(null);
            } else { // exists in cache
                Box priorBoxAtRootKey = existingOperationAtRootKey.getValue(declaredTypeOfRootKey);
                priorValueAtRootKey = declaredTypeOfRootKey.valueOf(priorBoxAtRootKey == null ? null : priorBoxAtRootKey.openOrElse(null));
            }
            // After the element is replaced, the whole root value is cast back to the declared
            // type and upserted at the root key, not at the indexed key.
            Value updatedValueAtRootKey = priorValueAtRootKey.update(key.getIndicesAsValues(), assignValue, UpdateMode.EPEX, session);
            Value valueAtRootKeyAfterCast = declaredTypeOfRootKey.cast(updatedValueAtRootKey, session);
            upsert(rootKey, valueAtRootKeyAfterCast, annotationList);
        }
    }

    @Override
    public void deleteScopeAndChildren(String runtimeScopeUuid, DeleteConfig deleteConfig) {
        // First marks every key already buffered in this scope, across all commit stages, as
        // deleted.
        cache.getOperationsInScope(runtimeScopeUuid).ifPresent(scope -> {
            for (LinkedHashMap<DataProtocolKey, DriverOperation> cachedProcessOperationsMap : scope.values()) {
                Set<DataProtocolKey> cachedDataProtocolKeys = cachedProcessOperationsMap.keySet();
                deleteKeys(cachedDataProtocolKeys.toArray(new DataProtocolKey[0]), deleteConfig);
            }
        });

        // Also delete the keys that are stored in the driver for this scope
        Set<DataProtocolKey> dataProtocolKeys = driver.queryAllKeysInScope(runtimeScopeUuid, Integer.MAX_VALUE);
        deleteKeys(dataProtocolKeys.toArray(new DataProtocolKey[0]), deleteConfig);
    }

    @Override
    public void deleteScope(String runtimeScopeUuid, List<IdScopeInfo> keysToDelete, DeleteConfig deleteConfig) {
        DataProtocolKey[] dataProtocolKeys =
                keysToDelete.stream().map(IdScopeInfo::getDataProtocolKey).toArray(DataProtocolKey[]::new);
        // Only the listed keys are marked for deletion; child scopes are not walked here.
        deleteKeys(dataProtocolKeys, deleteConfig);
    }

    /**
     * Get the set of keys stored in the driver and all the keys stored in the cache for the scope.
     *
     * @param maxItemCount the maximum number of items to query from the driver
     * @return a unique set of keys
     */
    public Set<DataProtocolKey> queryAllKeysInScope(String scope, int maxItemCount) {
        // The HashSet drops keys that appear both in the cache and in the driver. maxItemCount
        // caps only the driver query, so the result can hold more keys than that.
        Set<DataProtocolKey> allKeysInScope = new HashSet<>();
        cache.getOperationsInScope(scope).ifPresent(
                s -> {
                    for (LinkedHashMap<DataProtocolKey, DriverOperation> cachedProcessOperationsMap : s.values()) {
                        Set<DataProtocolKey> cachedDataProtocolKeys = cachedProcessOperationsMap.keySet();
                        allKeysInScope.addAll(cachedDataProtocolKeys);
                    }
                });
        allKeysInScope.addAll(driver.queryAllKeysInScope(scope, maxItemCount));
        return allKeysInScope;
    }

    @Override
    public int addAndGet(DataProtocolKey key, int delta) {
        // Locking the cache makes the read, add and write one step for callers of addAndGet.
        // setAtomicCounter on its own does not take this lock. For example, with a counter at 5
        // and a delta of 3, it stores and returns 8.
        synchronized (cache) { // read and write of the counter happen as one step
            int newAtomicCounterValue = getAtomicCounter(key) + delta;
            setAtomicCounter(key, newAtomicCounterValue);
            return newAtomicCounterValue;
        }
    }

    /** Unlike AtomicCounter's in {@link WriteThroughDriverAccess} this one does not go to the driver immediately **/
    @Override
    public void setAtomicCounter(@NotNull DataProtocolKey key, int value) {
        // Replaces whatever operation was pending for the key with a counter UPSERT holding the
        // new value.
        DefaultDriverOperation<?> newValue = DefaultDriverOperation.forAtomicCounterInsert(DriverOperationType.UPSERT, value);
        cache.putOperation(key, newValue);
    }

    @Override
    public void indexProcessProperties(DataProtocolKey main, ProcessPropertiesIndexKey searchKey) {
        // Buffered like a write, so deleteKeys later leaves this key's IndexDriverOperation in
        // place.
        cache.putOperation(main, new IndexDriverOperation(searchKey));
    }

    @Override
    public boolean commitToDriver() {
        // This is the only method that needs the resolver, so a missing one fails here instead of
        // at construction.
        Objects.requireNonNull(driverOperationResolver);
        TransactionalDriverMetricsCollector.METRICS_COLLECTOR.incrementCommitToDriverCalls();
        int numKeys = 0;
        // For each scope and each commit stage, the stage's LinkedHashMap is passed to the
        // resolver in insertion order. numKeys sums the map sizes for the tracing tag. The method
        // returns true whenever no exception is thrown.
        for (Map.Entry<String, DriverOperationCache.RelatedBindingsMap> scopeCommitStageMap : cache.getAllOperations()) {
            for (Map.Entry<DriverCommitStage, LinkedHashMap<DataProtocolKey, DriverOperation>> driverOperationMap :
                    scopeCommitStageMap.getValue().entrySet()) {
                driverOperationResolver.resolve(driverOperationMap.getValue());
                numKeys += driverOperationMap.getValue().size();
            }
        }
        TracingHelper.setTag("numDriverKeys", numKeys);
        return true;
    }

    @Override
    public void invalidateCache() {
        cache.clear();
    }

    public long getCacheSize() {
        return cache.size();
    }

    public void deleteKeys(DataProtocolKey[] keys, DeleteConfig deleteConfig) {
        for (DataProtocolKey key : keys) {
            // Invalid keys are skipped without an error.
            if (key.isValid()) {
                DriverOperation<?> cachedValue = cache.getOperation(key, null, false);
                // Do not overwrite indexed process properties
                if (!(cachedValue instanceof IndexDriverOperation)) {
                    // The delete operation is built from the previous cached operation, which is
                    // null when nothing was cached for the key.
                    DriverOperation<?> forDelete = DefaultDriverOperation.forDelete(deleteConfig, cachedValue);
                    cache.putOperation(key, forDelete);
                }
            }
        }
    }

    private void upsert(@NotNull DataProtocolKey key, Value assignValue, AnnotationList annotationList) {
        // The key is validated before anything is buffered, so a bad key never enters the cache.
        Objects.requireNonNull(key).validate();
        // Only a counter key paired with an INTEGER value is stored as a counter. A counter key
        // holding any other type goes through the general path and its size check.
        if (key.isAtomicCounter() && Type.INTEGER.equals(assignValue.getType())) {
            cache.putOperation(key, DefaultDriverOperation.forAtomicCounterInsert(DriverOperationType.UPSERT, (Integer)assignValue.getValue()));
        } else {
            DefaultDriverOperation<?> op = DefaultDriverOperation.forInsertAndSelect(DriverOperationType.UPSERT, assignValue.getType(), assignValue.getValue(), annotationList);
            // The size is checked on the operation's string form before caching, so an oversized
            // value fails at write time, not at commit.
            validateBindingValueSize(key, op.getStringValue());
            cache.putOperation(key, op);
        }
    }

    private void validateBindingValueSize(DataProtocolKey key, String value) throws BindingValueSizeException {
        // A value exactly at the driver's per-key limit passes; only a larger one is logged and
        // rejected.
        long numBytes = AbstractDriver.getNumBytes(value);
        long valueSizeLimitBytes = driver.getValueSizeLimitBytes(key);
        if (numBytes > valueSizeLimitBytes) {
            DriverNonSensitiveLogger.nsErrorBindingValueSizeException(key, numBytes, valueSizeLimitBytes);
            throw new BindingValueSizeException(key, numBytes, valueSizeLimitBytes);
        }
    }

    private int getAtomicCounter(@NotNull DataProtocolKey key) {
        // The cache is queried with no declared type, and the returned operation is used without a
        // null check.
        DriverOperation<?> operation = cache.getOperation(key, null, true);
        return operation.getAtomicCounterValue();
    }

    /**
     * Package-private view of the raw scope map.
     */
    LinkedHashMap<String, DriverOperationCache.RelatedBindingsMap> getCache() {
        return cache.cacheMap();
    }

}
