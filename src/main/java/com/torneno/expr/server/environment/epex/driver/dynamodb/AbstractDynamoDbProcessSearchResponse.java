/*
 * Wraps a search result list with the model UUID and the read capacity units its query consumed,
 * and estimates the response size from that capacity rather than from the returned data.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchResponse;

import java.util.List;

public abstract class AbstractDynamoDbProcessSearchResponse implements ProcessSearchResponse {
    /**
     * One read capacity unit is counted as 4 KB of data read.
     */
    private static final long KB_PER_RCU = 4L;
    private static final long BYTES_PER_RCU = KB_PER_RCU * 1024L;

    protected final List<ImmutableDictionary> searchResult;
    protected final Double queryConsumedRCU;
    protected final String modelUuid;

    public AbstractDynamoDbProcessSearchResponse(List<ImmutableDictionary> searchResult, String modelUuid, Double queryConsumedRCU) {
        this.searchResult = searchResult;
        this.modelUuid = modelUuid;
        this.queryConsumedRCU = queryConsumedRCU;
    }

    @Override
    public List<ImmutableDictionary> getSearchResult() {
        return searchResult;
    }

    @Override
    public long sizeInBytes() {
        // The capacity is truncated to a whole number before scaling, so 2.5 RCU gives 2 × 4096 =
        // 8192 bytes and anything under 1 RCU gives 0.
        return BYTES_PER_RCU * (long) queryConsumedRCU.doubleValue();
    }

}
