/*
 * Fluent builder for DriverExpirationRequest. Each setter stores one field and returns the builder
 * so calls can be chained, and build passes the collected fields to the request.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;

public class DriverExpirationRequestBuilder<T> {
    private DataProtocolKey key;
    private Value<T> value;
    private boolean isPointer;
    private DeleteConfig deleteConfig;

    public DriverExpirationRequestBuilder<T> setKey(DataProtocolKey key) {
        this.key = key;
        return this;
    }

    public DriverExpirationRequestBuilder<T> setValue(Value<T> value) {
        this.value = value;
        return this;
    }

    public DriverExpirationRequestBuilder<T> setIsPointer(boolean isPointer) {
        this.isPointer = isPointer;
        return this;
    }

    public DriverExpirationRequestBuilder<T> setDeleteConfig(DeleteConfig deleteConfig) {
        this.deleteConfig = deleteConfig;
        return this;
    }

    /**
     * build does no validation: unset fields arrive as null, or as false for the pointer flag.
     * Each call creates a new request from the fields as they stand.
     */
    public DriverExpirationRequest<T> build() {
        return new DriverExpirationRequest<>(key, value, isPointer, deleteConfig);
    }
}
