/*
 * Looks up the bucket timestamps stored for a process in the process history store and turns each
 * one into a ProcessEventBin that carries this instance's site id and metadata topic. The driver,
 * site id and topic are fixed at construction. getEventBins reads the timestamp list through
 * getBins, parses each entry as an Instant and maps it to a bin.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.epex.queryservice.ProcessEventBin;
import com.torneno.epex.queryservice.ProcessEventBinRetriever;
import com.torneno.epex.queryservice.metrics.EPExQueryServicePrometheusMetricsCollector;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.binding.StaticScope;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * {@link ProcessEventBinRetriever} retrieving process event bins from dynamodb.
 */
public class DynamoDbEventBinRetriever implements ProcessEventBinRetriever  {
  private static final Logger LOG = Logger.getLogger(DynamoDbEventBinRetriever.class);
  private static final String[] EMPTY_ARRAY = new String[0];
  private static final List<ProcessEventBin> EMPTY_BINS = List.of();
  private static final EPExQueryServicePrometheusMetricsCollector metricsCollector =
      EPExQueryServicePrometheusMetricsCollector.INSTANCE;
  private static final String SITE_ID_ENV = "SITE_ID";

  private final DynamoDbDriver dynamoDbDriver;
  private final int siteId;
  private final String metadataTopicName;

  public DynamoDbEventBinRetriever(DynamoDbInitializer initializer, String metadataTopicName) {
    Objects.requireNonNull(initializer);
    this.dynamoDbDriver = new DynamoDbDriver(StorageDomain.PROCESS_HISTORY_STORE, initializer);
    // Read once per instance from the SITE_ID environment variable, so a later change to the
    // variable needs a new retriever.
    this.siteId = getSiteId();
    this.metadataTopicName = Objects.requireNonNull(metadataTopicName);
    LOG.debug("BinID=%s, Topic=%s".formatted(siteId, metadataTopicName));
  }

  @Override
  public List<ProcessEventBin> getEventBins(String processUuid) {
    // Try-with-resources closes the recorder, so latency is recorded on the null early return and
    // when the lookup throws.
    try (EPExQueryServicePrometheusMetricsCollector.LatencyRecorder recorder =
        metricsCollector.recordGetEventBinsResponseTime()) {
      // A null uuid yields the shared empty list without querying the store.
      if (processUuid == null) {
        return EMPTY_BINS;
      }

      return getBins(processUuid, dynamoDbDriver)
          .map(this::newProcessEventBin)
          .toList();
    }
  }

  /**
   * Builds the event bin for the given bucket timestamp.
   */
  private ProcessEventBin newProcessEventBin(Instant instant) {
    return new ProcessEventBin(instant, siteId, metadataTopicName);
  }

  private static Stream<Instant> getBins(String processUuid, DynamoDbDriver dynamoDbDriver) {
    final DataProtocolKey key = DataProtocolKey.empty()
        .setBase(StaticScope.PP_EVENT_BUCKET_TIMESTAMPS)
        .setScope(processUuid);
    // When the store has no entry for the key, openOrElse supplies the empty array and the result
    // is an empty stream.
    final String[] bucketTimeStamps = dynamoDbDriver.select(key, Type.LIST_OF_STRING)
                                                    .<String[]>openOrElse(EMPTY_ARRAY);
    // Instant.parse expects ISO-8601 instants; a malformed entry throws DateTimeParseException
    // once getEventBins consumes the stream.
    return Arrays.stream(bucketTimeStamps).map(Instant::parse);
  }

  private static int getSiteId() {
    // A missing or non-integer variable falls back to DynamoDbConfiguration.SITE_ID; only the
    // non-integer case is logged.
    final String siteId = System.getenv(SITE_ID_ENV);
    if (siteId != null) {
      try {
        return Integer.parseInt(siteId);
      } catch (NumberFormatException nfe) {
        LOG.warn("Site ID %s is not a valid BinID.".formatted(siteId));
        return DynamoDbConfiguration.SITE_ID;
      }
    }
    return DynamoDbConfiguration.SITE_ID;
  }
}
