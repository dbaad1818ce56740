/*
 * Fluent builder for DriverWriteRequest. Setters chain, and build passes the key, value and
 * pointer flag unchecked, so unset fields arrive as null or false.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

public class DriverWriteRequestBuilder<T> {
    private DataProtocolKey key;
    private Value<T> value;
    private boolean isPointer;

    public DriverWriteRequestBuilder<T> setKey(DataProtocolKey key) {
        this.key = key;
        return this;
    }

    public DriverWriteRequestBuilder<T> setIsPointer(boolean isPointer) {
        this.isPointer = isPointer;
        return this;
    }

    public DriverWriteRequestBuilder<T> setValue(Value<T> value) {
        this.value = value;
        return this;
    }

    /**
     * Each call creates a new request from the current fields.
     */
    public DriverWriteRequest<T> build() {
        return new DriverWriteRequest<>(key, value, isPointer);
    }
}
