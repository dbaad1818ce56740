package com.torneno.expr.server.environment.epex;

import com.torneno.common.config.AbstractConfiguration;

import java.util.Locale;

/**
 * EPEx's settings (resource {@code conf/epex.properties}): which stores keep the storage domains'
 * data ({@code primaryDriver}, {@code secondaryDriver}: driver type names), whether actors cache
 * their writes until commit, and the size limit of an actor request.
 */
public class EPExConfiguration extends AbstractConfiguration {
  private static final String RESOURCE_BUNDLE = "conf.epex";
  private static final long DEFAULT_ACTOR_REQUEST_SIZE_LIMIT_BYTES = 1_000_000L;

  public EPExConfiguration() {
    super(RESOURCE_BUNDLE, true);
  }

  public DriverConfig getDriverConfig(StorageDomain storageDomain) {
    String primary = getString("primaryDriver", PrimaryDriverType.DYNAMODB.getName());
    String secondary = getString("secondaryDriver", SecondaryDriverType.NONE.getName());
    return new DriverConfig(PrimaryDriverType.valueOf(primary.toUpperCase(Locale.ROOT)),
        SecondaryDriverType.valueOf(secondary.toUpperCase(Locale.ROOT)), storageDomain);
  }

  /** Whether an actor's writes are kept in memory until it commits them to the driver. */
  public boolean useDriverCache() {
    return getBoolean("useDriverCache", true);
  }

  /** Whether process data is kept in DynamoDB (the AWS service or a local one). */
  public boolean isDynamoDbEnabled() {
    PrimaryDriverType primary = getDriverConfig(StorageDomain.ACTOR_SCOPE_STORE).primary();
    return primary == PrimaryDriverType.DYNAMODB || primary == PrimaryDriverType.LOCAL_DYNAMODB;
  }

  /** Whether DynamoDB is the local one on {@code localhost:8000} rather than the AWS service. */
  public boolean isLocalDynamoDbEnabled() {
    return getBoolean("localDynamoDb", false)
        || getDriverConfig(StorageDomain.ACTOR_SCOPE_STORE).primary() == PrimaryDriverType.LOCAL_DYNAMODB;
  }

  public long getActorRequestSizeLimitBytes() {
    return getLong("actorRequestSizeLimitBytes", DEFAULT_ACTOR_REQUEST_SIZE_LIMIT_BYTES);
  }
}
