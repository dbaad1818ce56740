package com.torneno.expr.server.environment.epex.driver.composite;

import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.DriverType;
import com.torneno.expr.server.environment.epex.DriverTypeUtils;

import java.util.Optional;

/**
 * @implNote <ul>
 *     <li>
 *          The constructor and factory methods for this class do not throw exceptions but instead, delegate specified
 *          exception to {@link Optional#empty()} unless an {@link Error} is encountered.
 *     </li>
 *     <li>
 *          The pointer string representation is in the format of <pre>DRIVER_TYPE|DATA_PROTOCOL_KEY</pre>.
 *     </li>
 *     <li>
 *         **sourceKey**: The associated key given for the pointer instance, if known. This is supplied if the pointer
 *         is extracted from an associated key instance.
 *     </li>
 *     <li>
 *         **targetKey**: This key points to the keyspace of the secondary storage solution that was previously used
 *         to persist a value, which was rewritten as a pointer instance in the primary process data driver.
 *     </li>
 * </ul>
 */
public final class ParsedDriverPointer {

    private final DriverType driverType;
    private final DataProtocolKey targetKey;
    /**
     * Null when parsed from a plain string or through of(DataPointer).
     */
    private final DataProtocolKey sourceKey;

    private ParsedDriverPointer(
        final DriverType driverType,
        final DataProtocolKey targetKey,
        final DataProtocolKey sourceKey) {
        this.driverType = driverType;
        this.targetKey = targetKey;
        this.sourceKey = sourceKey;
    }

    public DriverType getDriverType() {
        return this.driverType;
    }

    public DataProtocolKey getTargetDataProtocolKey() {
        return this.targetKey;
    }

    public DataProtocolKey getSourceDataProtocolKey() {
        return this.sourceKey;
    }

    public static Optional<ParsedDriverPointer> of(final DataPointer dataPointer) {
        return of(dataPointer, null);
    }

    public static Optional<ParsedDriverPointer> of(final DataPointer dataPointer, final DataProtocolKey key) {
        return of(dataPointer.value(), key);
    }

    public static Optional<ParsedDriverPointer> of(final String value) {
        return of(value, null);
    }

    /**
     * Null input, no separator, an unknown driver type name, or an invalid key all give empty. The
     * text before the first "|" is the type name and everything after it is key text. For "A|b|c",
     * the type name is "A" and the key text is "b|c".
     */
    private static Optional<ParsedDriverPointer> of(final String value, final DataProtocolKey sourceKey) {
        if (value == null) {
            return Optional.empty();
        }

        final int splitIndex = value.indexOf(DriverPointer.POINTER_CHAR);
        if (splitIndex < 0) {
            return Optional.empty();
        }

        final String rawType = value.substring(0, splitIndex);
        final String rawDataProtocolKey = value.substring(splitIndex + 1);

        final Optional<DriverType> optionalDriverType = DriverTypeUtils.fromOptionalDataPersistenceLayerName(rawType);
        if (optionalDriverType.isEmpty()) {
            return Optional.empty();
        }

        // Any exception from key parsing, checked or unchecked, becomes empty. Errors are rethrown
        // so failures such as out-of-memory are not hidden.
        try {
            final DataProtocolKey targetKey = DataProtocolKey.fromString(rawDataProtocolKey);
            if (!targetKey.isValid()) {
                return Optional.empty();
            }

            return Optional.of(new ParsedDriverPointer(optionalDriverType.get(), targetKey, sourceKey));
        } catch (final Error e) {
            throw e;
        } catch (final Throwable ignored) {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return "[driverType=" + this.driverType +
                ", targetKey=" + this.targetKey +
                ", sourceKey=" + this.sourceKey + "]";
    }

}
