package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;

/**
 * A single abstract method, so drivers can pass delete as a lambda or method reference.
 */
@FunctionalInterface
public interface DriverDeleteFunction {
    /**
     * Deletes all the provided keys.
     *
     * @param keys         the array of keys that we want to delete
     * @param deleteConfig instruction on when the keys should be deleted
     * @return the response of the delete request
     */
    DeleteResponse delete(DataProtocolKey[] keys, DeleteConfig deleteConfig);
}
