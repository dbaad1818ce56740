/*
 * Runs a Kafka consumer loop over a single topic, handing each poll's records to a processor one
 * partition at a time. For each partition, the processor runs required tasks and reports how many
 * records it handled, counted from the start of the list. That handled prefix, minus records below
 * a per-partition reset offset, then goes to best-effort tasks, and the partition's offset is
 * committed up to the first unhandled record. A failed poll or failed processing closes, recreates
 * and resubscribes the consumer with exponential backoff, while commits get their own bounded
 * retries. Shutdown is cooperative through an atomic flag checked on each loop, and the consumer
 * is closed when run exits.
 */
package com.torneno.expr.server.environment.epex.aggregation.kafka;

import com.torneno.expr.server.environment.epex.logging.ProcessHistoryAggregationNonSensitiveLogger;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

public class EPExHistoryAggregationKafkaConsumerRunnable implements Runnable {

    private static final Logger LOG = Logger.getLogger(EPExHistoryAggregationKafkaConsumerRunnable.class);
    /**
     * Not final because reconnectConsumer replaces it with a freshly created and subscribed
     * consumer.
     */
    private Consumer<Void, ProcessHistoryAggregation> consumer;
    private final EPExHistoryAggregationsMetricsRecorder metricsRecorder;
    private final EPExHistoryAggregationKafkaConsumerProcessor aggregationConsumer;
    private final EPExProcessAggregationKafkaConsumerConfigImpl consumerConfig;
    private final EPExHistoryAggregationKafkaConsumerFactory consumerFactory;
    /**
     * Keyed by partition number; records whose offset is below the stored value are kept out of
     * best-effort tasks, and a partition with no entry defaults to 0, so all of its records pass.
     */
    private Map<Integer, Long> offsetBeforeResetByPartition;
    private final Supplier<Instant> nowSupplier;
    private static final String TOPIC = EPExHistoryAggregationKafkaTopic.FULL_TOPIC_NAME;
    /**
     * Atomic so that a shutdown request from another thread, or from an interrupted sleep, is seen
     * by the polling loop.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    /**
     * Counts consecutive failed poll cycles to size the backoff; it is reset to 0 as soon as a
     * poll returns.
     */
    private int retryCount = 0;
    private final String listenerName = this.getClass().getSimpleName();
    private static final int MAX_COMMIT_RETRIES = 3;
    private static final int BASE_SLEEP_MILLIS = 500;
    private static final int MAX_SLEEP_MILLIS = 30000;

    public EPExHistoryAggregationKafkaConsumerRunnable(
            EPExHistoryAggregationKafkaConsumerProcessor aggregationConsumer,
            EPExHistoryAggregationKafkaConsumerFactory consumerFactory,
            Supplier<Instant> nowSupplier,
            EPExHistoryAggregationsMetricsRecorder metricsRecorder) {
        this.aggregationConsumer = aggregationConsumer;
        this.consumerFactory = consumerFactory;
        this.consumerConfig = consumerFactory.getConsumerConfiguration();
        // The constructor creates and subscribes a consumer, but run reconnects first, closing
        // this one after a 500 ms pause and creating another.
        this.consumer = consumerFactory.createConsumer();
        this.metricsRecorder = metricsRecorder;
        consumer.subscribe(Collections.singletonList(EPExHistoryAggregationKafkaTopic.FULL_TOPIC_NAME));
        offsetBeforeResetByPartition = new HashMap<>();
        this.nowSupplier = nowSupplier;
    }

    public void initiateShutdown() {
        isClosed.set(true);
    }

    @Override
    public void run() {
        reconnectConsumer();
        LOG.info("Starting  " + listenerName + " ...");
        try {
            // The loop ends only when isClosed is set, either by initiateShutdown or by an
            // interrupt during a backoff sleep.
            while (!isClosed.get()) {
                pollAndProcessRecords();
            }
        } finally {
            consumer.close();
            LOG.info(listenerName + " has stopped");
            ProcessHistoryAggregationNonSensitiveLogger.nsInfoKafkaShutdown();
        }
    }

    /**
     * Polls Kafka for messages and processes them, then runs the per-poll tasks.
     * On an error the error is logged, the consumer is reconnected and the next poll is backed off.
     */
    public void pollAndProcessRecords() {
        try {
            ConsumerRecords<Void, ProcessHistoryAggregation> records = consumer.poll(
                    Duration.of(consumerConfig.getPollTimeoutMs(), ChronoUnit.MILLIS));
            // The timer covers processing and per-poll tasks but not the poll itself, and
            // try-with-resources stops it even when processing throws.
            try (AutoCloseable timeRecorder = metricsRecorder.recordAggregationRecordProcessingTime()) {
                Instant evalTime = nowSupplier.get();
                retryCount = 0;
                // Re-checks shutdown because it may have been requested during the poll; per-poll
                // tasks still run for empty or skipped batches.
                if (!isClosed.get() && !records.isEmpty()) {
                    processRecords(records, evalTime);
                }
                aggregationConsumer.performPerPollTasks(evalTime);
            }
        } catch (Exception error) {
            String msg = String.format("%s has failed with the error: %s",
                    listenerName,
                    error.getMessage());
            LOG.error(msg, error);
            // The recreated consumer resubscribes and resumes from the group's committed offsets,
            // so records after the last successful commit are fetched again.
            reconnectConsumer();
            retryCount++;
            // Because retryCount was reset after the poll, the first failure sleeps 1000 ms, then
            // 2000 and 4000 ms, capped at 30000 ms, on top of the 500 ms pause in
            // reconnectConsumer.
            backoffOnError(retryCount);
        }
    }

    /**
     * Processes the records polled by the consumer partition by partition and commits the offsets for each partition.
     *
     * @param records the records to process
     * @param evalTime the evaluation time of the current poll
     */
    private void processRecords(ConsumerRecords<Void, ProcessHistoryAggregation> records, Instant evalTime) {
        for (TopicPartition topicPartition : records.partitions()) {
            List<ConsumerRecord<Void, ProcessHistoryAggregation>> partitionRecords = records.records(topicPartition);

            // The returned count is treated as the length of a successfully handled prefix of
            // partitionRecords, not as a scattered set of successes.
            int successfullyHandledMessagesForPartition = aggregationConsumer.handleRequiredTasks(
                    convertToAggregations(partitionRecords), evalTime);

            int failedMessages = partitionRecords.size() - successfullyHandledMessagesForPartition;
            if (failedMessages > 0) {
                LOG.error("Error in processing " + failedMessages + " messages in partition " + topicPartition.partition());
            }

            // Only the handled prefix is eligible, filtered by the reset offset; for example, with
            // a reset offset of 100 and handled offsets 98 to 101, only 100 and 101 are passed on.
            List<ProcessHistoryAggregation> bestEffortAggregationsToHandle = partitionRecords.stream()
                .limit(successfullyHandledMessagesForPartition)
                .filter(
                        message -> message.offset() >= offsetBeforeResetByPartition.getOrDefault(topicPartition.partition(), 0L))
                .map(ConsumerRecord::value).toList();
            aggregationConsumer.handleBestEffortTasks(bestEffortAggregationsToHandle, evalTime);

            long newOffsetForPartition = calculateNewOffset(partitionRecords, successfullyHandledMessagesForPartition);

            commitOffsetForPartitionWithRetries(topicPartition, newOffsetForPartition, failedMessages);
        }
    }

    /**
     * Commits the offset for a partition with up to MAX_COMMIT_RETRIES attempts.
     *
     * @param topicPartition the partition to commit the offset for
     * @param newOffsetForPartition the new offset to commit
     * @param failedMessages the number of failed messages, used to determine if we must seek on failure
     */
    private void commitOffsetForPartitionWithRetries(TopicPartition topicPartition, long newOffsetForPartition, int failedMessages) {
        int attempts = 0;
        // The committed offset names the next record to read, which calculateNewOffset already
        // accounts for.
        var topicPartitionAndOffset = Map.of(
                topicPartition,
                new OffsetAndMetadata(newOffsetForPartition)
        );

        while (attempts < MAX_COMMIT_RETRIES) {
            try {
                consumer.commitSync(topicPartitionAndOffset);
                if (failedMessages > 0) {
                    // After a partial failure, the seek rewinds the fetch position so the next
                    // poll refetches the first failed record instead of continuing past the batch.
                    consumer.seek(topicPartition, newOffsetForPartition);
                }
                return;
            } catch (Exception e) {
                attempts++;
                LOG.error("Offset commit failed for partition " + topicPartition.partition() + ", attempt " + attempts, e);
                // Attempts 1, 2 and 3 sleep 1000, 2000 and 4000 ms, so a sleep follows even the
                // final failed attempt.
                backoffOnError(attempts);
            }
        }

        // No seek happens on this path, so the consumer's position stays after this batch even
        // when some records failed.
        LOG.error("Offset commit failed after " + MAX_COMMIT_RETRIES + " attempts for partition " + topicPartition.partition() + ". Skipping offset commit for this partition.");
    }

    private void backoffOnError(int retryCount) {
        // The sleep duration increases exponentially, capped at MAX_SLEEP_MILLIS
        int sleepTime = (int) Math.min(BASE_SLEEP_MILLIS * Math.pow(2, retryCount), MAX_SLEEP_MILLIS);
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            // An interrupt is turned into a shutdown request, so the loop exits after the current
            // iteration.
            isClosed.set(true);
        }
    }

    int getRetryCount() {
        return retryCount;
    }

    public void reconnectConsumer() {
        // Closes the old consumer before creating a new one so that only one group member exists
        // for this runnable at a time.
        if (consumer != null) {
            consumer.close();
            // Back off before recreating the consumer
            backoffOnError(0);
        }
        consumer = consumerFactory.createConsumer();
        LOG.info("created kafka consumer for " + listenerName);
        consumer.subscribe(Collections.singletonList(EPExHistoryAggregationKafkaTopic.FULL_TOPIC_NAME));
    }

    /**
     * Builds per-partition lists in the records' iteration order, creating each list the first
     * time its partition appears.
     */
    private Map<Integer, List<ConsumerRecord<Void, ProcessHistoryAggregation>>> groupRecordsByPartition(
            ConsumerRecords<Void, ProcessHistoryAggregation> records) {
        Map<Integer, List<ConsumerRecord<Void, ProcessHistoryAggregation>>> aggregationRecordsByPartition = new HashMap<>();
        for (ConsumerRecord<Void, ProcessHistoryAggregation> consumerRecord : records) {
            aggregationRecordsByPartition
                    .computeIfAbsent(consumerRecord.partition(), k -> new ArrayList<>())
                    .add(consumerRecord);
        }
        return aggregationRecordsByPartition;
    }

    private List<ProcessHistoryAggregation> convertToAggregations(
            List<ConsumerRecord<Void, ProcessHistoryAggregation>> recordsToProcess) {
        return recordsToProcess.stream().map(ConsumerRecord::value).collect(
                Collectors.toList());
    }

    /**
     * Expects a non-empty list, which holds because records.partitions() lists only partitions
     * with records; for offsets 10, 11 and 12, a count of 0 gives 10, 2 gives 12 and 3 gives 13.
     */
    private long calculateNewOffset(List<ConsumerRecord<Void, ProcessHistoryAggregation>> records, int successCount) {
        if (successCount == 0) {
            return records.get(0).offset(); // No progress if no records are processed successfully
        }
        if (successCount == records.size()) {
            return records.get(successCount - 1).offset() + 1; // All records handled, so commit past the last one
        }
        return records.get(successCount).offset(); // Commit up to the first record that failed so it is reprocessed
    }

    /**
     * Replaces the whole map, and processRecords reads it afresh for each partition batch.
     */
    public void setOffsetBeforeResetByPartition(Map<Integer, Long> offsetBeforeResetByPartition) {
        this.offsetBeforeResetByPartition = offsetBeforeResetByPartition;
    }
}
