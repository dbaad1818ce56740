package com.torneno.expr.server.environment.epex.driver.composite;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.exceptions.ExceptionHandler;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.DriverType;
import com.torneno.expr.server.environment.epex.binding.ChildProcessQueryType;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDataProtocol;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriver;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DeleteResponse;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.MutateResponse;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchRequest;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchResponse;
import com.torneno.expr.server.environment.epex.exceptions.BindingValueSizeException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongBinaryOperator;

/**
 * Primary storage holds every key. A value too large for primary goes to secondary storage, and
 * primary keeps a pointer to it; reads resolve those pointers through secondary. Counters, key
 * listings and process searches use primary only.
 */
public class CompositeDriver implements Driver {

    /**
     * canHandle is true only for BindingValueSizeException, and handle rethrows it unchanged. The
     * exception therefore reaches the catch blocks in write and writeWithExpiration, which fall
     * back to secondary storage.
     */
    private static final ExceptionHandler SUPPRESS_BVSE_HANDLER = new ExceptionHandler() {
        @Override
        public boolean canHandle(Throwable t) {
            return t instanceof BindingValueSizeException;
        }

        @Override
        public void handle(Throwable t) {
            if (t instanceof BindingValueSizeException bvse) {
                /*
                 * In this case we will throw the BindingValueSizeException and suppress the exception from the composite wrapper. This will be later detected and
                 * appropriately handled by the composite wrapper as the primary driver exceeded the size limit and delegation to secondary driver has to start.
                 */
                throw bvse;
            }
        }
    };

    private final AbstractDriver primaryStorage;
    private final AbstractDataProtocol secondaryStorage;
    private final CompositeDriverType driverType;

    public CompositeDriver(AbstractDriver primaryStorage, AbstractDataProtocol secondaryStorage) {
        this.primaryStorage = Objects.requireNonNull(primaryStorage);
        this.secondaryStorage = Objects.requireNonNull(secondaryStorage);
        this.driverType = new CompositeDriverType(primaryStorage.getDriverType(), secondaryStorage.getDriverType());
        // Installed before any write so a size overflow from primary arrives here as
        // BindingValueSizeException.
        primaryStorage.setOperationExceptionHandler(SUPPRESS_BVSE_HANDLER);
    }

    @Override
    public <T> Box<T> select(DataProtocolKey key, Type<T> type) {
        // DEFERRED returns the raw Variant, so a pointer can be detected and resolved through
        // secondary before conversion to the requested type.
        Box<Variant> box = castToBoxOfVariant(primaryStorage.select(key, Type.DEFERRED));
        return CompositeDriverUtils.queryPointer(box, type, secondaryStorage);
    }

    private Box<Variant> castToBoxOfVariant(Box<?> box) {
        if (box.isEmpty()) {
            return Box.empty();
        }
        // Unchecked cast: relies on primary returning a Variant for Type.DEFERRED.
        return Box.of((Variant) box.open());
    }

    public <T> Map<DataProtocolKey, T> selectMultiple(Type<T> type, DataProtocolKey... keys) {
        // Same as select, for many keys: pointers are resolved against secondary before conversion
        // to type.
        Map<DataProtocolKey, Variant> map = castMapValuesToVariant(primaryStorage.selectMultiple(Type.DEFERRED, keys));
        return DriverJsonValueTransformer.fromVariants(type, CompositeDriverUtils.queryPointersFromVariants(map, secondaryStorage));
    }

    private Map<DataProtocolKey, Variant> castMapValuesToVariant(Map<DataProtocolKey, ?> map) {
        Map<DataProtocolKey, Variant> result = new HashMap<>();
        for (Map.Entry<DataProtocolKey, ?> entry : map.entrySet()) {
            result.put(entry.getKey(), (Variant) entry.getValue());
        }
        return result;
    }

    @Override
    public int addAndGet(DataProtocolKey key, int delta) {
        return primaryStorage.addAndGet(key, delta);
    }

    @Override
    public void setAtomicCounter(DataProtocolKey key, int value) {
        primaryStorage.setAtomicCounter(key, value);
    }

    @Override
    public int getAtomicCounter(DataProtocolKey key) {
        return primaryStorage.getAtomicCounter(key);
    }

    @Override
    public void setAtomicCounterWithExpiration(DataProtocolKey key, int value, DeleteConfig deleteConfig) {
        primaryStorage.setAtomicCounterWithExpiration(key, value, deleteConfig);
    }

    @Override
    public long getValueSizeLimitBytes(DataProtocolKey key) {
        // Native Types are supported by primary driver, for any non-native values we can query the secondary driver to get the size limit of the value given the pointer
        LongBinaryOperator sizeLimitFunction = AbstractDriver.isNativeType(key) ? Math::min : Math::max;
        return sizeLimitFunction.applyAsLong(primaryStorage.getValueSizeLimitBytes(key), secondaryStorage.getValueSizeLimitBytes(key));
    }

    public <T> void insert(DataProtocolKey key, Type<T> type, T value) {
        // Null pointerRequest: an insert has no existing value that could be a pointer, so no
        // secondary cleanup precedes the write.
        write(key, type, value, primaryStorage::insert, null);
    }

    @Override
    public <T> void update(DataProtocolKey key, Type<T> type, T value) {
        write(key, type, value, primaryStorage::update, primaryStorage::updateNonPointerValue);
    }

    @Override
    public <T> void upsert(DataProtocolKey key, Type<T> type, T value) {
        write(key, type, value, primaryStorage::upsert, primaryStorage::upsertNonPointerValue);
    }

    /**
     * @param driverWriteFunction either 'insert', 'update' or 'upsert' write function to primary storage
     * @param pointerRequest      non-pointer write to primary storage; an empty response means the stored value is a
     *                            pointer and secondary storage is involved. Null for plain inserts
     */
    private <T> void write(DataProtocolKey key, Type<T> type, T tValue, DriverWriteFunction driverWriteFunction,
                           DriverWritePointerFunction pointerRequest) {
        try {
            if (pointerRequest != null) {
                // Tries to store the value directly in primary. It returns no keys when the
                // existing value is a pointer.
                MutateResponse response = pointerRequest.write(key, type, tValue);

                // If the non-pointer update succeeded, we are done. Else, this is a pointer value so execute default update
                if (response.keys().length != 0) {
                    return;
                }

                // The stored value is a pointer, so remove its value from secondary storage first.
                secondaryStorage.deleteKeys(new DataProtocolKey[]{ key }, DeleteConfig.IMMEDIATELY);
            }
            // The key may or may not exist, and the secondary storage may or may not contain this key.
            driverWriteFunction.write(key, type, tValue);
        } catch (BindingValueSizeException primaryStorageWriteException) {
            // For native keys, this exception should not occur
            CompositeDriverUtils.validateNonNativeKey(key, primaryStorageWriteException);
            // The value goes to secondary, and the pointer is written with the same insert, update
            // or upsert function, so that operation's semantics are kept.
            CompositeDriverUtils.writePointer(secondaryStorage, key, type, tValue, driverWriteFunction);
        }
    }

    private <T> void writeWithExpiration(DataProtocolKey key, Type<T> type, T tValue, DeleteConfig deleteConfig) {
        try {
            // First try to see if the value can fit in primary directly, if it can, exit early
            MutateResponse response = primaryStorage.upsertWithExpirationNonPointer(key, type, tValue, deleteConfig);
            // Non-empty keys means the value fit in primary directly, with its expiration applied.
            if (response.keys().length != 0) {
                return;
            }
            // If not, we don't know where the key is present, use best efforts to delete from secondary just to eliminate asymmetric storage of key in both
            // stores.
            secondaryStorage.deleteKeys(new DataProtocolKey[]{ key }, DeleteConfig.IMMEDIATELY);

            // Upsert with expiration to primary storage
            primaryStorage.upsertWithExpiration(key, type, tValue, deleteConfig);
        } catch (BindingValueSizeException primaryStorageWriteException) {
            // For native keys, this exception should not occur
            CompositeDriverUtils.validateNonNativeKey(key, primaryStorageWriteException);
            // The pointer in primary gets the same deleteConfig as the value in secondary.
            CompositeDriverUtils.writePointerWithExpiration(secondaryStorage, key, type, tValue, deleteConfig, primaryStorage::upsertWithExpiration);
        }
    }

    @Override
    public DeleteResponse deleteKeys(DataProtocolKey[] keys, DeleteConfig deleteConfig) {
        // Delete non-pointer keys from primary storage first; unprocessed keys are deleted from secondary storage and then from primary storage
        DeleteResponse response = primaryStorage.deleteNonPointerKeys(keys, deleteConfig);
        // Keys primary would not delete directly are treated as pointers.
        DataProtocolKey[] unProcessedKeys = response.unprocessedKeys();
        if (unProcessedKeys.length > 0) {
            // Secondary values are deleted before the primary pointers, so a pointer stays in
            // primary until its target is gone.
            CompositeDriverUtils.deletePointers(secondaryStorage, unProcessedKeys, deleteConfig);
            DeleteResponse unProcessedKeysResponse = primaryStorage.deleteKeys(unProcessedKeys, deleteConfig);
            // Deleted keys from both passes are combined; only the second pass's unprocessed keys
            // remain in the result.
            response = response.mergeWithoutUnprocessed(unProcessedKeysResponse);
        }
        return response;
    }

    @Override
    public boolean containsKey(DataProtocolKey key) {
        // Primary only: a key whose value lives in secondary still counts as present through its
        // pointer.
        return primaryStorage.containsKey(key);
    }

    @Override
    public Map<DataProtocolKey, Variant> getKeyValuePairs(String scope, Domain... domain) {
        // Pointer values in the result are replaced by the values read from secondary storage.
        return CompositeDriverUtils.queryPointersFromVariants(primaryStorage.getKeyValuePairs(scope, domain), secondaryStorage);
    }

    @Override
    public Map<DataProtocolKey, Variant> getKeyValuePairsForNodeDefinition(String scope, String instanceUuid, boolean lowLevel) {
        return CompositeDriverUtils.queryPointersFromVariants(primaryStorage.getKeyValuePairsForNodeDefinition(scope, instanceUuid, lowLevel), secondaryStorage);
    }

    @Override
    public Map<DataProtocolKey, Variant> queryChildProcesses(String scope, ChildProcessQueryType queryType) {
        return CompositeDriverUtils.queryPointersFromVariants(primaryStorage.queryChildProcesses(scope, queryType), secondaryStorage);
    }

    public Set<DataProtocolKey> queryAllKeys() {
        return primaryStorage.queryAllKeys();
    }

    @Override
    public Set<DataProtocolKey> queryAllKeysInScope(String scope,int maxItemCount) {
        return primaryStorage.queryAllKeysInScope(scope,maxItemCount);
    }

    @Override
    public ProcessSearchResponse getProcessByUuid(String processUuid) {
        return primaryStorage.getProcessByUuid(processUuid);
    }

    @Override
    public ProcessSearchResponse getProcessesBySearchCriteria(ProcessSearchRequest processSearchRequest) {
        return primaryStorage.getProcessesBySearchCriteria(processSearchRequest);
    }

    public DriverType getDriverType() {
        return this.driverType;
    }

    @Override
    public <T> void upsertWithExpiration(DataProtocolKey key, Type<T> type, T value, DeleteConfig deleteConfig) {
        writeWithExpiration(key, type, value, deleteConfig);
    }

    public final Map<DataProtocolKey, String> getAllKeyValuePairs() {
        // String-valued variant of the same pointer resolution against secondary.
        return CompositeDriverUtils.queryPointersFromStrings(primaryStorage.getAllKeyValuePairs(), secondaryStorage);
    }

    @Override
    public void indexProcessProperties(DataProtocolKey main, ProcessPropertiesIndexKey indexKey) {
        primaryStorage.indexProcessProperties(main, indexKey);
    }

}
