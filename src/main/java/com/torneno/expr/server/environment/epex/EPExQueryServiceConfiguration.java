/*
 * Supplies EPEx query service settings read from the conf.epex resource bundle, each getter paired
 * with a fixed default.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.epex.queryservice.QueryServiceConfiguration;
import com.torneno.epex.queryservice.QueryServiceType;
import com.torneno.objectstorage.ObjectStorageUtils;

import java.nio.file.Path;

public final class EPExQueryServiceConfiguration extends AbstractConfiguration implements QueryServiceConfiguration {
    private static final String DEFAULT_QUERY_SERVICE_TYPE = QueryServiceType.S3_SELECT.name();
    /**
     * Of the defaults, 30,000 ms is a 30-second history event query timeout and 1,000,000,000
     * bytes is the cap on streamed bytes.
     */
    private static final int DEFAULT_QUERY_TIMEOUT_MS = 30_000;
    private static final int DEFAULT_QUERY_EXECUTOR_THREADS = 5;
    private static final long DEFAULT_MAX_BYTES_STREAMED = 1_000_000_000L;
    private static final String RESOURCE_BUNDLE = "conf.epex";
    private static final int DEFAULT_PROCESS_VARIABLE_BATCH_SIZE = 50;

    public EPExQueryServiceConfiguration() {
        super(RESOURCE_BUNDLE, true);
    }

    public int getProcessEventQueryTimeoutMs() {
        return getInt("historyEventQueryTimeoutMs", DEFAULT_QUERY_TIMEOUT_MS);
    }

    public QueryServiceType getQueryServiceType() {
        // The configured name is upper-cased first, so s3_select resolves to S3_SELECT. A name
        // that matches no constant makes Enum.valueOf throw IllegalArgumentException.
        return QueryServiceType.valueOf(getString("queryServiceType", DEFAULT_QUERY_SERVICE_TYPE).toUpperCase());
    }

    public int getQueryExecutorThreadPoolSize() {
        return getInt("queryExecutorThreads", DEFAULT_QUERY_EXECUTOR_THREADS);
    }

    public long getMaxByteStreamSize() {
        return getLong("maxQueryByteStreamSize", DEFAULT_MAX_BYTES_STREAMED);
    }

    public int getQueryPvBatchSize() {
        return getInt("pvSearchBatchSize", DEFAULT_PROCESS_VARIABLE_BATCH_SIZE);
    }

    public Path getObjectStoreConfigPath() {
        // This path is not taken from the bundle; it comes from ObjectStorageUtils.
        return Path.of(ObjectStorageUtils.getConfigPath());
    }
}
