/*
 * Runs the history job end to end on a Kafka broker. The four events from
 * EPExProcessHistoryRulesTest.processEvents are tracked through ServerProcessMetadataStore on the
 * encrypted metadata topic, and the process's bucket timestamps are written to the process history
 * store. A ProcessHistoryS3Sink then copies the topic's records into bins of the history bucket,
 * and the service reads them back a page at a time and as variable history. The order matters:
 * topics must exist before publishing, producers are committed and closed before the sink starts,
 * and the bins are recorded before the sink because its site id is read from them.
 */
package com.torneno.expr.server.environment.epex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.epex.queryservice.ProcessEventBinRetriever;
import com.torneno.epex.queryservice.QueryServiceManager;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbClientManager;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbDriver;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbEventBinRetriever;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbInitializer;
import com.torneno.expr.server.environment.epex.history.EPExHistoryAssignment;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataProtobufSerializationHelper;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataSerializationHelper;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducers;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducersFactoryImpl;
import com.torneno.expr.server.environment.epex.metadata.history.ElasticProcessHistoryService;
import com.torneno.expr.server.environment.epex.metadata.history.ElasticProcessHistoryServiceImpl;
import com.torneno.expr.server.environment.epex.metadata.history.S3HistoryEventRetriever;
import com.torneno.expr.server.environment.epex.metadata.history.util.EPExProcessVariableBuilder;
import com.torneno.expr.server.environment.epex.metadata.history.util.ElasticProcessHistoryBatch;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopic;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExProcessMetadataKafkaMessageHandler;
import com.torneno.expr.server.environment.epex.metadata.kafka.ProcessMetadataStore;
import com.torneno.expr.server.environment.epex.metadata.kafka.ServerProcessMetadataStore;
import com.torneno.expr.server.environment.epex.metrics.DriverMetricsCollector;
import com.torneno.expr.server.environment.epex.metrics.HistoryEventStreamMetricsCollector;
import com.torneno.stubs.history.ProcessHistoryS3Sink;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.SafeTracer;

import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The history job on the Kafka broker (localhost:9092) and the DynamoDB stand-in (localhost:8000): a
 * process's history events published on the metadata topic (encrypted), copied into their bins by the
 * S3 sink stand-in, and read back by the history service as the history functions ask.
 */
class EPExProcessHistoryTest {
  /**
   * Names this run's settings and the sink's consumer group, so repeated runs do not share
   * consumed offsets.
   */
  private final String run = UUID.randomUUID().toString();

  /**
   * Metrics are set up once for the class, as in the storage tests.
   */
  @BeforeAll
  static void metrics() {
    EPExStorageTest.metrics();
  }

  @AfterEach
  void resetSettings() {
    ConfigurationFactory.setSettings(new Properties());
  }

  @Test
  void historyEventsPublishedOnTheMetadataTopicAreReadBackByTheHistoryService() throws Exception {
    // Encryption is on, so both the topic handler and the sink must decrypt; a batch size of 2
    // puts started and node1 on the first page.
    ConfigurationFactory.setSettings(EPExKafkaTest.settings(run, "conf.features.epexMskEncryptionEnabled", "true",
        "conf.epex.historyQueryBatchSize", "2"));
    EPExKafkaTest.initializeTopics(List.of(new EPExMetadataKafkaTopicConfiguration()));
    EPExConfiguration config = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
    KafkaEPExMetadataSerializationHelper helper =
        new KafkaEPExMetadataProtobufSerializationHelper(new SafeTracer(), HistoryEventStreamMetricsCollector.METRICS_COLLECTOR);
    // The topic handler decodes protobuf messages after decrypting the raw bytes.
    EPExMetadataKafkaTopic topic = new EPExMetadataKafkaTopic(new EPExProcessMetadataKafkaMessageHandler(helper,
        EPExKafkaTest.decryptingWrapper().withDecryption(new ByteArrayDeserializer())));
    String process = UUID.randomUUID().toString();
    List<EPExHistoryEvent> events = EPExProcessHistoryRulesTest.processEvents(process);

    KafkaProducers producers = KafkaProducersFactoryImpl.createFactory(EPExKafkaTest.producerFactory(new EPExKafkaTest.InMemoryLargeActorStore()))
        .create(config.getTopicName(), config.getSideEffectLogTopicName(), name -> null);
    try {
      ProcessMetadataStore store = new ServerProcessMetadataStore(producers, topic, helper);
      for (EPExHistoryEvent event : events) {
        // Each event is tracked with the same 1 that names the producer committed below, so that
        // commit covers them all.
        store.trackProcessMetadata(event, 1, process, null);
      }
      // The commit comes before the finally block closes the producers, so the records are on the
      // topic before the sink reads.
      producers.getMetadataProducer(1).commit();
    } finally {
      producers.closeProducers();
    }

    // The process's bins, as the worker records them
    DynamoDbInitializer initializer = new DynamoDbClientManager(DriverMetricsCollector.METRICS_COLLECTOR)
        .getInitializer(StorageDomain.PROCESS_HISTORY_STORE);
    // Several events share a bucket timestamp, so only distinct values are stored, as a string
    // list under PP_EVENT_BUCKET_TIMESTAMPS in the process's scope.
    new DynamoDbDriver(StorageDomain.PROCESS_HISTORY_STORE, initializer).upsert(
        DataProtocolKey.empty().setBase(StaticScope.PP_EVENT_BUCKET_TIMESTAMPS).setScope(process), Type.LIST_OF_STRING,
        events.stream().map(e -> e.bucketTimestamp().toString()).distinct().toArray(String[]::new));
    // Reads those bucket timestamps back as the process's bins for the query service.
    ProcessEventBinRetriever bins = new DynamoDbEventBinRetriever(initializer, topic.getTopicName());
    QueryServiceManager queryService = new QueryServiceManager(new EPExQueryServiceConfiguration(), bins,
        EPExProcessHistoryRulesTest.tracing());
    ElasticProcessHistoryService history = new ElasticProcessHistoryServiceImpl(queryService.getProcessEventQueryService());

    // The sink takes its site id from the process's first bin and writes into the history bucket;
    // try-with-resources stops it once the wait ends.
    try (ProcessHistoryS3Sink sink = new ProcessHistoryS3Sink(topic.getTopicName(), "history-sink-" + run,
        bins.getEventBins(process).get(0).siteId(), EPExKafkaTest.decryptingWrapper().withDecryption(new ByteArrayDeserializer()),
        QueryServiceManager.historyBucket(new EPExQueryServiceConfiguration().getObjectStoreConfigPath())).start()) {
      S3HistoryEventRetriever all = new S3HistoryEventRetriever(queryService.getProcessEventQueryService());
      // Polls every 200 ms for up to 30 s until started, node1 and node2 are readable. The loop
      // ends at the deadline without failing, and the assertions below then report the gap.
      long deadline = System.currentTimeMillis() + 30_000;
      while (all.fetchProcessStartAndNodeEndEventsByUuid(process).size() < 3 && System.currentTimeMillis() < deadline) {
        Thread.sleep(200);
      }
    }

    // The process's history, a batch at a time (getElasticProcessHistory)
    ElasticProcessHistoryBatch first = history.getNextBatchOfNodeEvents(process, null, false);
    assertEquals(List.of(events.get(1).historyEventTimestamp(), events.get(2).historyEventTimestamp()),
        first.historyEvents().stream().map(EPExHistoryEvent::historyEventTimestamp).toList());
    // Refresh true lets the second page see every bin; node2 is identified by its process end
    // time.
    ElasticProcessHistoryBatch second = history.getNextBatchOfNodeEvents(process, first.offset(), true);
    assertEquals(List.of(events.get(3).processEndTime()),
        second.historyEvents().stream().map(EPExHistoryEvent::processEndTime).toList());

    // A variable's history (getElasticProcessVariableHistory), rebuilt (rebuild_pv_value)
    List<EPExHistoryAssignment> totals = history.getHistoryEventsForProcessVariables(process, List.of("total"), Instant.now())
        .stream().flatMap(e -> e.state().getProcessVariableAssignments().orElseThrow().get("total").stream()).toList();
    // (10 + 5) * 2 = 30, the same value the rules test rebuilds from bins stored directly.
    assertEquals(30, EPExProcessVariableBuilder.applyValueAssignments(totals, null, DefaultSession.getDefaultSession(), true)
        .getValue());
  }
}
