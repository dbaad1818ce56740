package com.torneno.expr.server.environment.epex.driver;

import java.util.function.LongConsumer;

/**
 * A {@link LongConsumer} for capturing raw byte sizes.
 */
public class ByteConsumer implements LongConsumer {
    private long bytes = 0;

    /**
     * Increments the bytes tracked as part of this consumer by the given {@code value}.
     */
    @Override
    public void accept(long value) {
        // Plain long addition, so a negative value lowers the total and a sum past Long.MAX_VALUE
        // wraps negative.
        bytes += value;
    }
    
    /**
     * @return the bytes tracked as part of this consumer.
     */
    public long getBytes() {
        return bytes;
    }
}
