/*
 * Callback for writing a typed value under a key; writePointer calls it with Type.DATA_POINTER and
 * the pointer.
 */
package com.torneno.expr.server.environment.epex.driver.composite;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

@FunctionalInterface
interface DriverWriteFunction {
    <T> void write(DataProtocolKey key, Type<T> type, T tValue);
}
