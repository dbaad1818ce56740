/*
 * Registers itself as a queue consumer for one topic, then receives batches of ProcessMetadata and
 * passes each batch to the RDBMS helper for storage. The constructor reads the poll size and the
 * two high-water-mark suppliers from the config and hands them, with the metrics collector, to the
 * topic manager. It keeps the topology selected for the topic so that consumer properties can
 * point at that topology's brokers. The count that processMessages returns depends on how the
 * write failed.
 */
package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.appian.kafka.KafkaConsumerProcessor;
import com.appian.kafka.KafkaTopicManager;
import com.appian.komodo.topology.KafkaTopology;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.kafka.MultiTenantTopicManager;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.springframework.transaction.CannotCreateTransactionException;

/**
 *   Class that registers the kafka consumer for the process metadata messages and persists them to the RDBMS.
 *
 * @see ProcessMetadata
 */
public class EPExMetadataKafkaConsumer implements KafkaConsumerProcessor<ProcessMetadata> {
  private static final Logger LOG = Logger.getLogger(EPExMetadataKafkaConsumer.class);

  public static final String DEFAULT_CONSUMER_GROUP_NAME = "processmetadata-0";
  private final EPExMetadataKafkaRdbmsHelper emkrh;
  private static final int MAX_ERRORS_PER_PROCESS = ConfigurationFactory.getConfiguration(EPExConfiguration.class).getCountStoredErrorsPerProcess();
  private final KafkaTopology topology;

  public EPExMetadataKafkaConsumer(KafkaTopicManager ktm, String topicName, EPExMetadataKafkaMetrics epekm,
      EPExMetadataKafkaConsumerConfig emkcc, String consumerGroup, EPExMetadataKafkaRdbmsHelper emkrh) {
    Supplier<Long> highWaterMarkQueueSize = emkcc.getHighWaterMarkQueueSize();
    Supplier<Double> highWaterMarkTimeSec = emkcc.getHighWaterMarkTimeSeconds();
    int numMessagesPerPoll = emkcc.getNumMessagesPerPoll();
    ktm.registerQueueConsumer(topicName, topicName, numMessagesPerPoll, highWaterMarkQueueSize,
        highWaterMarkTimeSec, epekm, this, consumerGroup);
    this.emkrh = emkrh;
    // The topology chosen for this topic supplies the broker list that overrideConsumerProperties
    // uses later.
    topology = ktm.getTopicManagerSelector().selectTopology(topicName);
  }

  public int processMessages(List<ProcessMetadata> messages) {
    try {
      emkrh.persistMetadataToRdbms(messages);
    } catch (CannotCreateTransactionException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Unable to connect to RDBMS when persisting process metadata. " +
                          "Failed due to exception: [" + e.getMessage() + "]. "
                + "Will try to write data again.", e);
      }
      // A failure to open a transaction returns 0 instead of the batch size, and the debug message
      // states that the data will be written again.
      return 0;
    } catch (Exception e) {
      LOG.error("An exception occurred when writing process metadata to database: " +
                        "[" + e.getMessage() + "]. Some errors may not be persisted.", e);
    }
    // Any other exception is only logged, so the full batch size is still returned, e.g. 500 for a
    // 500-message batch.
    return messages.size();
  }

  public void onDeadLetteringDataItems(List<ProcessMetadata> messages) {}

  @Override
  public Class<ProcessMetadata> getSupportedMessageType() {
    return ProcessMetadata.class;
  }

  @Override
  public void overrideConsumerProperties(Properties consumerProperties) {
    // Broker hosts are joined with commas, so hosts k1:9092 and k2:9092 become "k1:9092,k2:9092";
    // security settings may then be added to the same properties.
    consumerProperties.setProperty("bootstrap.servers", String.join(",", topology.getKafkaHosts()));
    MultiTenantTopicManager.maybeAddSecurityConfigs(consumerProperties);
  }
}
