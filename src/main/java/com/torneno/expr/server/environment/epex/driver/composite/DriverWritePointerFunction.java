/*
 * Has the same shape as DriverWriteFunction, but it returns a MutateResponse for the write instead
 * of nothing.
 */
package com.torneno.expr.server.environment.epex.driver.composite;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.MutateResponse;

@FunctionalInterface
interface DriverWritePointerFunction {
    <T> MutateResponse write(DataProtocolKey key, Type<T> type, T tValue);
}
