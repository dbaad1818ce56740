/*
 * Exposes the DynamoDB driver's tunables from a reloadable resource bundle; most getters read
 * their key on every call and fall back to a hard-coded default. The table name instead comes from
 * the key-value store configuration, with a fallback derived from the deployment's site id. Size
 * limits are read in KB, clamped to fixed bounds and returned in bytes. An out-of-range value logs
 * one warning, and a reload clears that flag and rechecks the single-value limit.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.appian.kv.KVStoreConfiguration;
import com.torneno.common.config.AbstractConfiguration;
import com.torneno.expr.server.environment.epex.exceptions.BindingValueSizeLimitException;
import com.torneno.expr.server.environment.epex.logging.DriverNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.DynamoDbNonSensitiveLogger;
import com.torneno.suite.DeploymentEnvironmentConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Configurations specifically used for connection with a dynamodb driver
 */
public class DynamoDbConfiguration extends AbstractConfiguration {
  private static final Logger LOG = Logger.getLogger(DynamoDbConfiguration.class);
  /**
   * Read once when the class is initialized, so it does not follow reloads of this configuration.
   */
  public static final int SITE_ID = ConfigurationFactory.getConfiguration(DeploymentEnvironmentConfiguration.class).getSiteId();
  private static final String STRING_SITE_ID = String.valueOf(SITE_ID);
  private static final String RESOURCE_BUNDLE = "conf.epex.dynamodb";
  private static final boolean RELOADABLE = true;
  private static final int DEFAULT_GSI1_QUERY_SCAN_LIMIT = 10_000;
  private static final int DEFAULT_VALUE_SIZE_LIMIT_KB = 100;
  private static final int DEFAULT_GSI1_PROCESS_SEARCH_PARTITION_COUNT = 16;
  private static final int MAX_MULTI_PART_VALUE_SIZE_LIMIT_KB = 5 * 1024;
  /**
   * In bytes, unlike the KB limits; 300 KB is 307,200 bytes.
   */
  static final int DEFAULT_LARGE_VALUE_CHUNK_SIZE = 300 * 1024;
  private static final int MAX_VALUE_SIZE_LIMIT_KB = 100;
  private static final int MIN_VALUE_SIZE_LIMIT_KB = 1;
  private static final int SITE_ID_REMOTE_DEV_MAX = 100;

  // An AWS Named Profile is used by default
  private static final String DEFAULT_PROFILE_NAME = "tvm-kv-store";
  private static final int DEFAULT_MAX_BATCH_OP_RETRIES = 10;
  private static final int DEFAULT_BASE_BATCH_OP_RETRY_BACKOFF_MS = 10;
  private static final double DEFAULT_BATCH_OP_BACKOFF_INTERVAL = 1.7;
  private static final long KB_TO_BYTES = 1024L;
  /**
   * Set after the first out-of-range warning so repeated getter calls log once per load; cleared
   * by onReload.
   */
  private boolean valueSizeWarned = false;

  public DynamoDbConfiguration() {
    this(RESOURCE_BUNDLE);
  }

  DynamoDbConfiguration(String resourceBundle) {
    super(resourceBundle, RELOADABLE);
  }

  public String getTableName() {
    Optional<String> maybeTableName = KVStoreConfiguration.getTableName();
    if (maybeTableName.isEmpty()) {
      LOG.info("Could not find table name in KV Store Configuration. Using tenant ID instead");
      DynamoDbNonSensitiveLogger.nsInfoUsingTenantId();
      // Site ids below 100 share one fixed development table; any other id becomes the table name,
      // for example 4321 gives "4321".
      boolean isRemoteDevelopmentEnvironment = SITE_ID < SITE_ID_REMOTE_DEV_MAX;
      return isRemoteDevelopmentEnvironment ? "epex-dev-table" : STRING_SITE_ID;
    } else {
      LOG.info("Found table name in KV Store Configuration");
      DynamoDbNonSensitiveLogger.nsInfoUsingKVStoreConfigMap();
      return maybeTableName.get();
    }
  }

  public int getGSI1PartitionCount() {
    return getInt("gsi1ProcessSearchPartitionCount", DEFAULT_GSI1_PROCESS_SEARCH_PARTITION_COUNT);
  }

  public long getValueSizeLimitBytes() {
    // Example: the default 100 gives 102,400 bytes; 0 clamps to 1 KB (1,024) and 250 to 100 KB
    // (102,400). KB_TO_BYTES is long, so the product cannot overflow int.
    int valueSizeLimitKb = getInt("valueSizeLimitKb", DEFAULT_VALUE_SIZE_LIMIT_KB);
    if (inValueSizeBounds(valueSizeLimitKb)) {
      return valueSizeLimitKb * KB_TO_BYTES;
    }

    valueSizeWarn(valueSizeLimitKb);
    int boundSize = valueSizeLimitKb < MIN_VALUE_SIZE_LIMIT_KB ? MIN_VALUE_SIZE_LIMIT_KB : MAX_VALUE_SIZE_LIMIT_KB;
    return boundSize * KB_TO_BYTES;
  }

  public long getMultiPartSizeLimitBytes() {
    // The default is also the upper bound, 5,120 KB or 5,242,880 bytes; a configured 6,000 is cut
    // to that bound.
    int valueSizeLimitKb = getInt("multiPartValueSizeLimitKb", MAX_MULTI_PART_VALUE_SIZE_LIMIT_KB);
    if (inMultiPartValueSizeBounds(valueSizeLimitKb)) {
      return valueSizeLimitKb * KB_TO_BYTES;
    }

    valueSizeWarn(valueSizeLimitKb);
    int boundSize = valueSizeLimitKb < MIN_VALUE_SIZE_LIMIT_KB ? MAX_VALUE_SIZE_LIMIT_KB : MAX_MULTI_PART_VALUE_SIZE_LIMIT_KB;
    return boundSize * KB_TO_BYTES;
  }

  public int getGSI1MaxQueryScanLimit() {
    return getInt("maxGSI1QueryScanLimit", DEFAULT_GSI1_QUERY_SCAN_LIMIT);
  }

  public int getMultiPartChunkSize() {
    // Unlike the size limits, this key is in bytes and is neither clamped nor warned about.
    return getInt("maxPartSizeBytes", DEFAULT_LARGE_VALUE_CHUNK_SIZE);
  }

  private boolean inValueSizeBounds(int valueSizeLimitKb) {
    return valueSizeLimitKb >= MIN_VALUE_SIZE_LIMIT_KB && valueSizeLimitKb <= MAX_VALUE_SIZE_LIMIT_KB;
  }

  private boolean inMultiPartValueSizeBounds(int valueSizeLimitKb) {
    return valueSizeLimitKb >= MIN_VALUE_SIZE_LIMIT_KB && valueSizeLimitKb <= MAX_MULTI_PART_VALUE_SIZE_LIMIT_KB;
  }

  /**
   * The BindingValueSizeLimitException is built only as the logged throwable; nothing is thrown.
   */
  private void valueSizeWarn(int valueSizeLimitKb) {
    if (valueSizeWarned) {
      return;
    }
    valueSizeWarned = true;
    boolean warnLowerBound = valueSizeLimitKb < MIN_VALUE_SIZE_LIMIT_KB;
    LOG.warn(
        "Using " + (warnLowerBound ? "lower" : "upper") + " bound instead defined limit.",
        new BindingValueSizeLimitException(valueSizeLimitKb, MIN_VALUE_SIZE_LIMIT_KB, MAX_VALUE_SIZE_LIMIT_KB)
    );
    DriverNonSensitiveLogger.nsWarnBindingValueSizeLimitException(valueSizeLimitKb, MIN_VALUE_SIZE_LIMIT_KB, MAX_VALUE_SIZE_LIMIT_KB);
  }

  @Override
  protected void onReload() {
    // Clearing the flag first lets a still-invalid value warn again right after each reload. Only
    // the single-value limit is checked here; the multipart limit can warn when its getter next
    // runs.
    super.onReload();
    this.valueSizeWarned = false;
    int valueSizeLimitKb = getInt("valueSizeLimitKb", DEFAULT_VALUE_SIZE_LIMIT_KB);
    if (!inValueSizeBounds(valueSizeLimitKb)) {
      valueSizeWarn(valueSizeLimitKb);
    }
  }

  public boolean isCompressionEnabled() {
    return getBoolean("enableCompression", false);
  }

  public boolean isMultiPartCleanupEnabled() {
    // Cleanup defaults to on and compression to off when their keys are absent.
    return getBoolean("multiPartCleanup", true);
  }

  /**
   * Batch get and batch mutate share defaults of 10 retries, 10 ms base backoff and a 1.7
   * interval, but each reads its own key, so they can be tuned apart.
   */
  public int getMaxBatchGetRetries() {
    return getInt("maxBatchGetRetries", DEFAULT_MAX_BATCH_OP_RETRIES);
  }

  public int getBaseBatchGetRetryBackoffMillis() {
    return getInt("baseBatchGetRetryBackoffMillis", DEFAULT_BASE_BATCH_OP_RETRY_BACKOFF_MS);
  }

  public double getBatchGetBackoffInterval() {
    return getDouble("batchGetBackoffInterval", DEFAULT_BATCH_OP_BACKOFF_INTERVAL);
  }

  public String getAwsProfileName() {
    return getString("awsProfileName", DEFAULT_PROFILE_NAME);
  }

  /**
   * Client defaults here are literals: 20,000 ms maximum, 500 ms base, 30 retries.
   */
  public int getMaxBackoffMillis() {
    return getInt("clientMaxBackoffMillis", 20000);
  }

  public int getBaseBackoffMillis() {
    return getInt("clientBaseBackoffMillis", 500);
  }

  public int getMaxRetries() {
    return getInt("clientMaxRetries", 30);
  }

  public int getMaxBatchMutateRetries() {
    return getInt("maxBatchMutateRetries", DEFAULT_MAX_BATCH_OP_RETRIES);
  }

  public int getBaseBatchMutateRetryBackoffMillis() {
    return getInt("baseBatchMutateRetryBackoffMillis", DEFAULT_BASE_BATCH_OP_RETRY_BACKOFF_MS);
  }

  public double getBatchMutateBackoffInterval() {
    return getDouble("batchMutateBackoffInterval", DEFAULT_BATCH_OP_BACKOFF_INTERVAL);
  }
}
