/*
 * Gathers values read for many keys into one map and keeps a running byte total. Single
 * ReadResponses or whole result maps can be merged in, and each add returns this for chaining.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

public class ReadMultipleResponse<T> {
    private final Map<DataProtocolKey, T> value;
    private final AtomicLong size;

    public ReadMultipleResponse(Map<DataProtocolKey, T> value, long size) {
        this.value = value;
        this.size = new AtomicLong(size);
    }

    public long bytes() {
        return this.size.get();
    }

    public Map<DataProtocolKey, T> value() {
        return this.value;
    }

    public ReadMultipleResponse<T> addResponse(ReadResponse<T> resp) {
        T respValue;
        try {
            respValue = resp.getValue();
        } catch (NoSuchElementException e) {
            respValue = null;
        }
        value.put(resp.key(), respValue);
        size.addAndGet(resp.bytes());
        return this;
    }

    public ReadMultipleResponse<T> addResponses(Map<DataProtocolKey, T> map, long bytes) {
        // Entries replace existing ones for the same key, but their bytes are still added to the
        // total.
        value.putAll(map);
        size.addAndGet(bytes);
        return this;
    }

    public static <T> ReadMultipleResponse<T> empty() {
        return new ReadMultipleResponse<>(new HashMap<>(), 0);
    }
}
