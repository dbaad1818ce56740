/*
 * Bundles a key, a typed value and a pointer flag for one driver write. From these it derives a
 * JSON string of the value and whether the key is of a native type.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;

public class DriverWriteRequest<T> {
    private final DataProtocolKey key;
    private final boolean isPointer;
    private final Value<T> tValue;
    /**
     * Filled lazily by getStringValue; null means the JSON has not been computed yet.
     */
    private String stringValue;

    public DriverWriteRequest(DataProtocolKey key, Value<T> value, boolean isPointer) {
        this.key = key;
        this.tValue = value;
        this.isPointer = isPointer;
    }

    public String getStringValue() {
        // The JSON is built from the value's type and content on the first call and cached, so
        // later calls return the same string.
        if (this.stringValue == null) {
            this.stringValue = DriverJsonValueTransformer.toJson(tValue.getType(), tValue.getValue());
        }
        return this.stringValue;
    }

    public Value<T> getValue() {
        return this.tValue;
    }

    public Type<T> getType() {
        return this.tValue.getType();
    }

    public DataProtocolKey getKey() {
        return this.key;
    }

    public boolean isRequestNative() {
        return AbstractDriver.isNativeType(this.key);
    }

    public boolean isPointer() {
        return isPointer;
    }
}
