/*
 * Result of reading one key: the value in a Box, which may be empty, plus a byte count. forRead
 * wraps a found value, and empty records a miss.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

public record ReadResponse<T>(DataProtocolKey key, Box<T> value, long bytes) {
    public T getValue() {
        return value.open();
    }

    public static <T> ReadResponse<T> forRead(DataProtocolKey key, T value, long bytes) {
        return new ReadResponse<>(key, Box.of(value), bytes);
    }

    public static <T> ReadResponse<T> empty(DataProtocolKey key, long bytes) {
        return new ReadResponse<>(key, Box.empty(), bytes);
    }
}
