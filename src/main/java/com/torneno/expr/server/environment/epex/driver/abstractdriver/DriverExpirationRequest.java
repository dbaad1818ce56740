/*
 * A write request that also carries a DeleteConfig saying when the written key should be removed.
 * The constructor is package-private, so callers elsewhere build it with
 * DriverExpirationRequestBuilder.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;

public class DriverExpirationRequest<T> extends DriverWriteRequest<T> {
    private final DeleteConfig deleteConfig;

    DriverExpirationRequest(DataProtocolKey key, Value<T> value, boolean isPointer, DeleteConfig deleteConfig) {
        super(key, value, isPointer);
        this.deleteConfig = deleteConfig;
    }

    public DeleteConfig getDeleteConfig() {
        return deleteConfig;
    }
}
