package com.torneno.expr.server.environment.epex.aggregation.kafka;

import java.time.Instant;
import java.util.List;

/**
 * This is the Aggregation Consumer Processor that handles consumed aggregation records.
 */
public interface EPExHistoryAggregationKafkaConsumerProcessor {

    /**
     * Returns true if the topic needs to have its offset reset.
     */
    boolean doesTopicNeedReprocessing();

    /**
     * Handle required tasks.
     *
     * @param records The set of consumed records
     * @param pollTime The time that the records were consumed.
     * @return the number of tasks consumed.
     */
    int handleRequiredTasks(List<ProcessHistoryAggregation> records, Instant pollTime);

    /**
     * Handle the best effort tasks.
     *
     * @param records The set of consumed records
     * @param pollTime The time that the records were consumed.
     */
    void handleBestEffortTasks(List<ProcessHistoryAggregation> records, Instant pollTime);

    /**
     * Run any per-poll actions after all polled tasks are executed.
     *
     * @param pollTime The time that the records were consumed.
     */
    void performPerPollTasks(Instant pollTime);
}
