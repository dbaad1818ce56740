/*
 * Stores large values in a secondary storage driver and puts a data pointer to them in the primary
 * store under the same key; it also resolves those pointers back into values on read. On write,
 * the value always goes to secondary storage first and the pointer is written second, so a pointer
 * is only written after its target exists. On read, a stored variant of pointer type is parsed by
 * ParsedDriverPointer, bound to the secondary driver through DriverPointer, and fetched. When any
 * step of that fails, the read falls back to the stored value or leaves it unchanged.
 */
package com.torneno.expr.server.environment.epex.driver.composite;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriver;
import com.torneno.expr.server.environment.epex.driverprotocol.BaseDriverProtocol;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessInvalidDriverPointerException;
import com.torneno.expr.server.environment.epex.exceptions.BindingValueSizeException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.environment.epex.logging.DriverNonSensitiveLogger;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Predicate;

public final class CompositeDriverUtils {

    /**
     * Shared test for whether a stored variant holds a data pointer; PartitionedDataProtocolKeys
     * uses it as well.
     */
    public static final Predicate<Type<?>> pointerTypePredicate = Type.DATA_POINTER::isType;

    private CompositeDriverUtils() { }

    @SuppressWarnings("SameParameterValue")
    static <T> void writePointer(
            final BaseDriverProtocol secondaryStorage,
            final DataProtocolKey key,
            final Type<T> type,
            final T tValue,
            final DriverWriteFunction request) {
        // The secondary write runs before the pointer write, so a BindingValueSizeException stops
        // the method before the primary store is touched.
        handleSecondaryStorageWrite(secondaryStorage, s -> s.upsert(key, type, tValue));

        try {
            // The same key is used in both stores, and the pointer value becomes "<driver type
            // name>|<key string>".
            final DataPointer pointer = DriverPointer.of(key, secondaryStorage);
            request.write(key, Type.DATA_POINTER, pointer);
        } catch (final Exception e) {
            throw new ScopeStoreRuntimeException("Stored large value with key " + key +
                    " in secondary data storage, but failed to store pointer in primary data storage", e);
        }
    }

    @SuppressWarnings("SameParameterValue")
    static <T> void writePointerWithExpiration(
            final BaseDriverProtocol secondaryStorage,
            final DataProtocolKey key,
            final Type<T> type,
            final T tValue,
            final DeleteConfig deleteConfig,
            final DriverWriteWithExpirationFunction request) {
        // Works like writePointer, except that the same deleteConfig is handed to both the
        // secondary upsert and the pointer write.
        handleSecondaryStorageWrite(secondaryStorage, s -> s.upsertWithExpiration(key, type, tValue, deleteConfig));

        try {
            final DataPointer pointer = DriverPointer.of(key, secondaryStorage);
            request.write(key, Type.DATA_POINTER, pointer, deleteConfig);
        } catch (final Exception e) {
            throw new ScopeStoreRuntimeException("Stored large value with key " + key +
                    " in secondary data storage, but failed to store pointer in primary data storage", e);
        }
    }

    @FunctionalInterface
    private interface SecondaryStorageWriteFunction {
        void write(BaseDriverProtocol sds) throws BindingValueSizeException;
    }

    /**
     * Logs a BindingValueSizeException through the non-sensitive logger before rethrowing it
     * unchanged; any other exception passes through without logging.
     */
    private static void handleSecondaryStorageWrite(
            final BaseDriverProtocol secondaryStorage,
            final SecondaryStorageWriteFunction function) {
        try {
            function.write(secondaryStorage);
        } catch (final BindingValueSizeException e) {
            DriverNonSensitiveLogger.nsErrorBindingValueSizeException(e);
            throw e;
        }
    }

    /**
     * Throws the given exception only when the key is of a native type; for any other key the
     * method returns normally and the caller continues.
     */
    static void validateNonNativeKey(
            final DataProtocolKey key,
            final BindingValueSizeException e) throws BindingValueSizeException {
        if (AbstractDriver.isNativeType(key)) {
            DriverNonSensitiveLogger.nsErrorBindingValueSizeException(e);
            throw e;
        }
    }

    static <T> Box<T> queryPointer(
            final Box<Variant> boxValue,
            final Type<T> type,
            final BaseDriverProtocol driver) {
        // An empty box stays empty, which keeps "no entry" distinct from a stored null, returned
        // below as Box.of(null).
        if (boxValue.isEmpty()) {
            return Box.empty();
        }

        final Variant value = boxValue.open();
        if (value == null) {
            return Box.of(null);
        }

        final Type<?> valueType = value.getType();
        // If the pointer cannot be parsed or resolved, the pointer variant itself goes through
        // fromJson rather than the value it points to.
        if (pointerTypePredicate.test(valueType)) {
            final DataPointer dataPointer = (DataPointer) value.getValue();

            final Optional<T> pointerValue = getPointerValue(driver, dataPointer, type);
            return pointerValue
                    .map(Box::of)
                    .orElseGet(() -> Box.of(DriverJsonValueTransformer.fromJson(type, value)));
        }

        return Box.of(DriverJsonValueTransformer.fromJson(type, value));
    }

    /**
     * Rewrites the map in place and returns the same map: each string that parses as a pointer and
     * resolves is replaced by the fetched string, while other strings stay unchanged.
     */
    static Map<DataProtocolKey, String> queryPointersFromStrings(
            final Map<DataProtocolKey, String> map,
            final BaseDriverProtocol secondaryDriver) {
        for (final Map.Entry<DataProtocolKey, String> entry : map.entrySet()) {
            ParsedDriverPointer.of(entry.getValue())
                    .flatMap(p -> fetchPointerValue(p, secondaryDriver, Type.STRING))
                    .ifPresent(v -> map.put(entry.getKey(), v));
        }

        return map;
    }

    /**
     * This is the Variant counterpart of the string method: null entries and non-pointer entries
     * are skipped, and pointer targets are fetched as Type.DEFERRED.
     */
    static Map<DataProtocolKey, Variant> queryPointersFromVariants(
            final Map<DataProtocolKey, Variant> map,
            final BaseDriverProtocol secondaryDriver) {
        for (final Map.Entry<DataProtocolKey, Variant> entry : map.entrySet()) {
            final Value entryValue = entry.getValue();
            if (entryValue == null || !pointerTypePredicate.test(entryValue.getType())) {
                continue;
            }

            final DataPointer dataPointer = (DataPointer) entryValue.getValue();
            getPointerValue(secondaryDriver, dataPointer, Type.DEFERRED)
                    .ifPresent(v -> map.put(entry.getKey(), v));
        }

        return map;
    }

    private static <T> Optional<T> getPointerValue(
            final BaseDriverProtocol secondaryDriver,
            final DataPointer dataPointer,
            final Type<T> type) {
        // A pointer string that does not parse yields empty rather than an exception.
        final Optional<ParsedDriverPointer> optionalParsedDriverPointer = ParsedDriverPointer.of(dataPointer);
        if (optionalParsedDriverPointer.isEmpty()) {
            return Optional.empty();
        }

        final ParsedDriverPointer parsedDriverPointer = optionalParsedDriverPointer.get();
        return fetchPointerValue(parsedDriverPointer, secondaryDriver, type);
    }

    private static <T> Optional<T> fetchPointerValue(
            final ParsedDriverPointer parsedDriverPointer,
            final BaseDriverProtocol secondaryDriver,
            final Type<T> type) {
        try {
            // Rebinds the parsed target key to secondaryDriver; this call throws when the
            // pointer's driver type does not match that driver.
            final DataPointer pointer = DriverPointer.of(parsedDriverPointer, secondaryDriver);
            return Optional.of(pointer.fetch(type).open());
        } catch (AutoscaledProcessInvalidDriverPointerException | NoSuchElementException e) {
            // Unable to fetch pointer because driver does not exist or the pointer does not exist
            return Optional.empty();
        }
    }

    static void deletePointers(final BaseDriverProtocol driver, final DataProtocolKey[] keys, DeleteConfig deleteConfig) {
        // A null or empty key array returns early, so deleteKeys is never called with nothing to
        // delete.
        if (keys == null || keys.length <= 0) {
            return;
        }
        driver.deleteKeys(keys, deleteConfig);
    }

}
