/*
 * Runs the aggregation consumer on its own thread and, beforehand, can clear the consumer group's
 * committed offsets for the topic. The constructor calls resetOffsetIfNeeded, which asks the
 * processor whether the topic needs reprocessing. If it does, the method records each partition's
 * committed offset, deletes those offsets and gives the recorded values to the runnable. Because
 * the reset runs in the constructor and the thread starts in the @PostConstruct method, offsets
 * are cleared before polling begins. A JVM shutdown hook asks the runnable to stop.
 */
package com.torneno.expr.server.environment.epex.aggregation.kafka;

import com.torneno.expr.server.environment.epex.kafka.MultiTenantKafkaTopology;
import com.torneno.process.kafka.AppianKafkaAdminClientFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

/**
 * This is the Consumer Manager class describing the ConsumerGroup for the EPEx Aggregation Kafka messages.
 */
public class EPExHistoryAggregationKafkaConsumerManager {
    public static final String DEFAULT_CONSUMER_GROUP_NAME = MultiTenantKafkaTopology.multiTenantPrefix("epex.processaggregation-0");
    private static final Logger LOG = Logger.getLogger(EPExHistoryAggregationKafkaConsumerManager.class);
    private final EPExHistoryAggregationKafkaConsumerRunnable consumerRunnable;
    private final EPExHistoryAggregationKafkaConsumerProcessor consumerProcessor;

    /**
     * Constructor to be used in injection
     *
     * @param topicName         The topic name
     * @param consumerGroup     The consumer group
     * @param consumerProcessor The object that handles consuming the Kafka messages
     * @param consumerRunnable  The runnable that polls the consumer
     */
    public EPExHistoryAggregationKafkaConsumerManager(
            String topicName,
            String consumerGroup,
            EPExHistoryAggregationKafkaConsumerProcessor consumerProcessor,
            EPExHistoryAggregationKafkaConsumerRunnable consumerRunnable) {
        this.consumerProcessor = consumerProcessor;
        this.consumerRunnable = consumerRunnable;
        // The runnable gets the old offsets even when none were reset, in which case the map is
        // empty.
        Map<Integer, Long> offsetsBeforeResetByPartition = this.resetOffsetIfNeeded(topicName, consumerGroup);
        this.consumerRunnable.setOffsetBeforeResetByPartition(offsetsBeforeResetByPartition);
    }

    /**
     * Start the consumer thread after construction
     */
    @PostConstruct
    protected void startConsumer() {
        Thread consumerThread = new Thread(consumerRunnable);
        consumerThread.setName(DEFAULT_CONSUMER_GROUP_NAME + " " + EPExHistoryAggregationKafkaConsumerRunnable.class.getSimpleName());
        // The hook only signals the runnable to stop and does not wait for the consumer thread to
        // finish.
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdownConsumer));
        consumerThread.start();
    }

    /**
     * Initiate shutdown of the consumer runnable.
     */
    private void shutdownConsumer() {
        consumerRunnable.initiateShutdown();
    }

    @SuppressFBWarnings("REC_CATCH_EXCEPTION")
    protected Map<Integer, Long> resetOffsetIfNeeded(String topicName, String consumerGroup) {
        if (!consumerProcessor.doesTopicNeedReprocessing()) {
            return Collections.emptyMap();
        }

        LOG.info("Resetting offset for " + topicName);
        try (AdminClient adminClient = AppianKafkaAdminClientFactory.getAdminClient()) {
            // Only this topic's partitions are kept, because the group may hold committed offsets
            // for other topics.
            Set<TopicPartition> topicPartitionsToDelete = adminClient.listConsumerGroupOffsets(consumerGroup).partitionsToOffsetAndMetadata().get().keySet()
                    .stream().filter(topicPartition -> topicPartition.topic().equals(topicName))
                    .collect(Collectors.toSet());
            // Partition number maps to its committed offset; for example, partition 0 committed at
            // 120 and partition 1 at 95 give {0=120, 1=95}.
            Map<Integer, Long> topicPartitionOffsetAndMetadataMap = adminClient.listConsumerGroupOffsets(consumerGroup).partitionsToOffsetAndMetadata().get().entrySet().stream()
                    .filter(partitionOffsetEntry -> partitionOffsetEntry.getKey().topic().equals(topicName))
                    .collect(Collectors.toMap(partitionOffsetEntry -> partitionOffsetEntry.getKey().partition(), partitionOffsetEntry -> partitionOffsetEntry.getValue().offset()));

            for (Map.Entry<Integer, Long> entry : topicPartitionOffsetAndMetadataMap.entrySet()) {
                LOG.info("Resetting partition " + entry.getKey() + " from offset " + entry.getValue());
            }

            // Deletion is skipped when the group has no offsets for this topic, and get() blocks
            // until the deletion finishes.
            if (!topicPartitionsToDelete.isEmpty()) {
                adminClient.deleteConsumerGroupOffsets(consumerGroup, topicPartitionsToDelete).all().get();
            }

            return topicPartitionOffsetAndMetadataMap;
        } catch (Exception e) {
            LOG.error("Error resetting offset for " + topicName, e);
        }

        return Collections.emptyMap();
    }
}
