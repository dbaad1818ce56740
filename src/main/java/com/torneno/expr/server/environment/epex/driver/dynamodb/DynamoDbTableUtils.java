/*
 * Builds the DynamoDB client the driver uses and looks up the driver's table. createDynamoDbClient
 * applies the driver's metrics collector and interceptors, the region from AWS_REGION and an
 * optional endpoint override. getCredentials builds a profile-based credentials provider once and
 * caches it in a static field. getTable describes the table and turns the SDK description into a
 * DynamoDbTableDescription for logging and metrics. It maps a missing table to an empty Optional,
 * unless a table name is configured, in which case any failure is fatal; getTableOrThrow turns the
 * empty case into an exception.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.appian.kv.KVStoreConfiguration;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.logging.DynamoDbErrorType;
import com.torneno.expr.server.environment.epex.logging.DynamoDbInfoType;
import com.torneno.expr.server.environment.epex.logging.DynamoDbNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.DynamoDbTableDescription;
import com.torneno.expr.server.environment.epex.metrics.DriverMetricsCollector;
import com.torneno.expr.server.environment.epex.metrics.DynamoMetricCollectorImpl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collection;
import java.util.Optional;

import org.apache.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.profiles.ProfileFile;
import software.amazon.awssdk.profiles.ProfileFileSystemSetting;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.DynamoDbClientBuilder;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexDescription;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputDescription;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;
import software.amazon.awssdk.utils.builder.SdkBuilder;

public final class DynamoDbTableUtils {

  private static final String REGION_KEY = "AWS_REGION";

  private static final Logger LOG = Logger.getLogger(DynamoDbTableUtils.class);

  static final String DYNAMODB_TABLE_WITH_NAME = "DynamoDb Table with name ";

  /**
   * Set by the first getCredentials call and reused after that, so the profile name of the first
   * configuration holds for the rest of the process.
   */
  private static AwsCredentialsProvider credentials; // Only initialized once.

  private DynamoDbTableUtils() {}

  /**
   * The override configuration carries the metrics collector and the given interceptors, so every
   * request made through the returned client passes through them.
   */
  static DynamoDbClient createDynamoDbClient(
      DriverMetricsCollector driverMetricsCollector,
      Collection<ExecutionInterceptor> executionInterceptors,
      AwsCredentialsProvider credentials
  ) {
    ClientOverrideConfiguration overrideConfiguration =
        new EPExDynamoClientConfigurationBuilder()
            .driverMetricsCollector(driverMetricsCollector)
            .addExecutionInterceptors(executionInterceptors)
            .build();
    DynamoDbClientBuilder clientBuilder = DynamoDbClient.builder()
        .overrideConfiguration(overrideConfiguration)
        .region(getRegion())
        .credentialsProvider(credentials);
    // Overrides the SDK client endpoint when one is configured; otherwise the default endpoint is used.
    return KVStoreConfiguration.getEndpointUri()
        .map(URI::create)
        .map(clientBuilder::endpointOverride)
        .map(SdkBuilder::build)
        .orElseGet(clientBuilder::build);
  }

  /**
   * The config file path comes from the environment variable the SDK names for the AWS config
   * file, read as a configuration-type profile file, and the profile is the one dynamoConfig
   * names. Only the first call builds the provider; later calls return the cached one even when
   * dynamoConfig differs.
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The location of the AWS config file is intended to be specified.")
  static AwsCredentialsProvider getCredentials(DynamoDbConfiguration dynamoConfig) {
    if (credentials == null) {
      ProfileFile awsConfigFile = ProfileFile.builder()
          .content(Paths.get(System.getenv(ProfileFileSystemSetting.AWS_CONFIG_FILE.environmentVariable())))
          .type(ProfileFile.Type.CONFIGURATION)
          .build();
      credentials = ProfileCredentialsProvider.builder()
          .profileFile(awsConfigFile)
          .profileName(dynamoConfig.getAwsProfileName())
          .build();
    }
    return credentials;
  }

  /**
   * On success, logs the elapsed milliseconds, passes the description to the non-sensitive log and
   * the metrics collector, and returns a Table named as DynamoDB reported. On failure with a table
   * name present in KVStoreConfiguration the table must exist, so even a not-found error becomes
   * AutoscaledProcessIllegalStateRuntimeException; without one, ResourceNotFoundException yields
   * an empty Optional and any other exception is rethrown.
   */
  static Optional<Table> getTable(String tableName, DynamoDbClient dynamoDB) {
    long startTime = System.currentTimeMillis();
    DescribeTableRequest request =
        DescribeTableRequest.builder().tableName(tableName).build();
    try {
      DynamoDbTableDescription dynamoDbTableDescription =
          toDynamoDbTableDescription(dynamoDB.describeTable(request).table());
      long timeTakenMillis = System.currentTimeMillis() - startTime;
      LOG.info(
          DYNAMODB_TABLE_WITH_NAME
              + tableName
              + " retrieved in "
              + timeTakenMillis
              + "ms. "
              + dynamoDbTableDescription);
      DynamoDbNonSensitiveLogger.nsInfoDynamoTableExists(timeTakenMillis, dynamoDbTableDescription);
      DynamoMetricCollectorImpl.METRICS_COLLECTOR.setTableDescriptionMetrics(dynamoDbTableDescription);
      return Optional.of(dynamoDbTableDescription::name);
    } catch (Exception e) {
      if (KVStoreConfiguration.getTableName().isPresent()) {
        String msg =
            DYNAMODB_TABLE_WITH_NAME
                + tableName
                + " should have been created by table handler, but could not be fetched";
        LOG.error(msg);
        DynamoDbNonSensitiveLogger.nsErrorDynamoDb(DynamoDbErrorType.NON_EXISTENT_CREATED_TABLE);
        throw new AutoscaledProcessIllegalStateRuntimeException(msg, e);
      }
      if (e instanceof ResourceNotFoundException) {
        return Optional.empty();
      }
      throw e;
    }
  }

  /**
   * Flattens the SDK description into counters for logging. A table without provisioned throughput
   * reports 0 read and write units, and one without an SSE description reports "N/A". Index
   * figures are summed over all global secondary indexes: two indexes of 100 and 250 bytes with 5
   * and 10 read units give gsiSizeInBytes 350 and gsiRcu 15. An index without provisioned
   * throughput adds its size and item count but no units.
   */
  private static DynamoDbTableDescription toDynamoDbTableDescription(
      TableDescription tableDescription) {
    String name = tableDescription.tableName();

    long sizeInBytes = tableDescription.tableSizeBytes();
    long itemCount = tableDescription.itemCount();
    ProvisionedThroughputDescription provisionedThroughput =
        tableDescription.provisionedThroughput();
    long rcu = (provisionedThroughput != null) ? provisionedThroughput.readCapacityUnits() : 0;
    long wcu = (provisionedThroughput != null) ? provisionedThroughput.writeCapacityUnits() : 0;
    String sseType =
        (tableDescription.sseDescription() != null)
            ? tableDescription.sseDescription().sseTypeAsString()
            : "N/A";

    long gsiSizeInBytes = 0;
    long gsiItemCount = 0;
    long gsiRcu = 0;
    long gsiWcu = 0;

    for (GlobalSecondaryIndexDescription gsiDescription :
        tableDescription.globalSecondaryIndexes()) {
      gsiSizeInBytes += gsiDescription.indexSizeBytes();
      gsiItemCount += gsiDescription.itemCount();
      ProvisionedThroughputDescription provisionedThroughputGSI =
          gsiDescription.provisionedThroughput();
      if (provisionedThroughputGSI != null) {
        gsiRcu += provisionedThroughputGSI.readCapacityUnits();
        gsiWcu += provisionedThroughputGSI.writeCapacityUnits();
      }
    }

    boolean deleteProtection = tableDescription.deletionProtectionEnabled();

    Instant creationDateTime = tableDescription.creationDateTime();

    return new DynamoDbTableDescription(
        name,
        sizeInBytes,
        itemCount,
        rcu,
        wcu,
        sseType,
        gsiSizeInBytes,
        gsiItemCount,
        gsiRcu,
        gsiWcu,
        deleteProtection,
        creationDateTime);
  }

  /**
   * Same lookup as getTable, but an absent table is logged at info level and reported as
   * AutoscaledProcessIllegalStateRuntimeException; exceptions thrown inside getTable propagate
   * unchanged.
   */
  static Table getTableOrThrow(String tableName, DynamoDbClient dynamoDB) {
    Optional<Table> optionalTable = getTable(tableName, dynamoDB);
    if (optionalTable.isEmpty()) {
      String msg = DYNAMODB_TABLE_WITH_NAME + tableName + " does not exist.";
      LOG.info(msg);
      DynamoDbNonSensitiveLogger.nsInfoDynamoDb(DynamoDbInfoType.TABLE_DOES_NOT_EXIST);
      throw new AutoscaledProcessIllegalStateRuntimeException(msg);
    }
    return optionalTable.get();
  }

  /**
   * When AWS_REGION is set, its value is passed to Region.of, so "eu-west-1" selects that region;
   * when it is unset the client goes to us-east-1.
   */
  private static Region getRegion() {
    String regionString = System.getenv(REGION_KEY);
    return regionString == null ? Region.US_EAST_1 : Region.of(regionString);
  }

  }
