/*
 * A data pointer that is bound to one driver and key and reads its target from that driver on
 * demand. Its identity is the string "<driver type name>|<key string>", and that string alone
 * drives value(), equality and hashing. One factory binds a fresh key and driver; the other
 * rebinds a parsed pointer and rejects it unless its driver type matches the given driver.
 */
package com.torneno.expr.server.environment.epex.driver.composite;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.DriverType;
import com.torneno.expr.server.environment.epex.driverprotocol.BaseDriverProtocol;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessDriverPointerValueException;

import java.util.Objects;

/**
 * This class acts as both a Pointer and a driver to retrieve pointer values from secondary storage.
 */
public final class DriverPointer implements DataPointer {

    private final String pointerValue;
    private final DataProtocolKey key;
    private final BaseDriverProtocol driver;

    static final String POINTER_CHAR = "|";

    private DriverPointer(final DataProtocolKey key, final BaseDriverProtocol driver) {
        this.key = key;
        this.driver = driver;
        // For a driver type named "A" and a key string "k", the pointer value is "A|k";
        // ParsedDriverPointer later splits the string at the first "|".
        this.pointerValue = driver.getDriverType().getName() + POINTER_CHAR + key.getKeyAsString();
    }

    public static DriverPointer of(final DataProtocolKey key, final BaseDriverProtocol driver) {
        return new DriverPointer(key, driver);
    }

    public static DriverPointer of(final ParsedDriverPointer parsedDriverPointer, final BaseDriverProtocol secondaryDriver) {
        final DriverType type = parsedDriverPointer.getDriverType();
        final DataProtocolKey key = parsedDriverPointer.getTargetDataProtocolKey();
        // This check prevents a pointer written by one driver type from being read through a
        // driver of another type.
        if (!type.matches(secondaryDriver)) {
            throw new AutoscaledProcessDriverPointerValueException(
                    "Found valid pointer to value with key: " + key +
                            ", but have no reference to " + type);
        }
        return new DriverPointer(key, secondaryDriver);
    }

    @Override
    public <T> Box<T> fetch(final Type<T> type) {
        return this.driver.select(this.key, type);
    }

    @Override
    public String value() {
        return this.pointerValue;
    }

    public DataProtocolKey key() {
        return this.key;
    }

    BaseDriverProtocol driver() {
        return this.driver;
    }

    /**
     * Equality ignores which driver instance the pointer is bound to, so two pointers with the
     * same type name and key string compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }

        if (o instanceof DriverPointer) {
            final DriverPointer other = (DriverPointer) o;
            return other.pointerValue.equals(this.pointerValue);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.pointerValue);
    }

}
