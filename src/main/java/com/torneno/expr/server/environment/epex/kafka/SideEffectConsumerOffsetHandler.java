/*
 * Checks the side effect log consumer's dirty partitions and positions the consumer on them.
 * seekCommittedOffsets assigns the partitions and moves each one to its committed offset.
 * handleSideEffectPartitionSanityCheck reads each partition's lag, falling back to end offsets
 * when the lag is unknown, and throws when side effects remain unconsumed or the lag cannot be
 * established. On a positive lag it also removes the side effect consumer from the consumer
 * manager.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.logging.KafkaNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.NonZeroSideEffectLagException;
import com.torneno.expr.server.environment.epex.logging.SideEffectLagException;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.collect.Maps;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.log4j.Logger;

final class SideEffectConsumerOffsetHandler {

    private static final Logger LOG = Logger.getLogger(SideEffectConsumerOffsetHandler.class);
    private final KafkaConsumerManager consumerManager;

    SideEffectConsumerOffsetHandler(KafkaConsumerManager consumerManager) {
        this.consumerManager = Objects.requireNonNull(consumerManager);
    }

    /**
     * Passes only when every dirty partition has lag 0, or has unknown lag and an end offset of 0.
     * Example: unknown lag with end offset 5 throws SideEffectLagException carrying 5, lag 2
     * throws NonZeroSideEffectLagException, and lag 0 passes.
     */
    void handleSideEffectPartitionSanityCheck(
        Set<TopicPartition> dirtySideEffectPartitions,
        Consumer<String, String> sideEffectConsumer
    ) throws SideEffectLagException, NonZeroSideEffectLagException {

        // End offsets are fetched at most once, for all dirty partitions together, and reused for
        // the rest of the loop.
        Map<TopicPartition, Long> endOffsets = Maps.newHashMap();
        for (TopicPartition dirtyPartition : dirtySideEffectPartitions) {
            OptionalLong lagOnPartition = sideEffectConsumer.currentLag(dirtyPartition);
            // The fetch happens only for the first partition with unknown lag; after it the map is
            // non-empty, because requireEndOffsets throws on an empty result.
            if (lagOnPartition.isEmpty() && endOffsets.isEmpty()) {
                endOffsets.putAll(requireEndOffsets(sideEffectConsumer, dirtySideEffectPartitions, dirtyPartition));
                // method may have updated Consumer's currentLag    
                lagOnPartition = sideEffectConsumer.currentLag(dirtyPartition);
            }
            // Unknown lag with no end offset for this partition cannot be checked and fails; this
            // null test also guards the unboxing in the next condition.
            if (lagOnPartition.isEmpty() && endOffsets.get(dirtyPartition) == null) {
                throw new SideEffectLagException(dirtyPartition);
            }
            // Unknown lag on a partition whose end offset is 0 passes, since such a partition
            // holds no records.
            if (lagOnPartition.isEmpty() && endOffsets.get(dirtyPartition) > 0) {
                throw new SideEffectLagException(dirtyPartition, endOffsets.get(dirtyPartition));
            }
            // a positive lag means unconsumed side effects: remove the side effect consumer and throw
            if (lagOnPartition.isPresent() && lagOnPartition.getAsLong() > 0) {
                // The exception is built with the consumer before that consumer is removed from
                // the manager.
                NonZeroSideEffectLagException exception = new NonZeroSideEffectLagException(
                    dirtyPartition, lagOnPartition.getAsLong(), sideEffectConsumer
                );
                consumerManager.removeConsumer(KafkaConsumerManager.ConsumerTopicType.SIDE_EFFECT);
                throw exception;
            }
        }
    }

    private static Map<TopicPartition, Long> requireEndOffsets(
        Consumer<String, String> sideEffectConsumer,
        Set<TopicPartition> dirtySideEffectPartitions,
        TopicPartition dirtyPartition
    ) throws SideEffectLagException {
        // consumer.currentLag will return empty - need to fetch endOffsets 
        try {
            // An empty result throws for the partition being checked, and timeouts and
            // authentication or authorization failures are rethrown as SideEffectLagException with
            // the cause kept.
            Map<TopicPartition, Long> endOffsets = sideEffectConsumer.endOffsets(dirtySideEffectPartitions);
            if (endOffsets.isEmpty()) {
                throw new SideEffectLagException(dirtyPartition);
            }
            return endOffsets;
        } catch (TimeoutException | AuthenticationException | AuthorizationException e) {
            throw new SideEffectLagException(dirtyPartition, e);
        }
    }

    /**
     * Assigns the dirty side effect partitions to the consumer and seeks each partition that has a committed offset
     * to that offset.
     */
    void seekCommittedOffsets(Consumer<String, String> sideEffectConsumer, Set<TopicPartition> dirtySideEffectPartitions)
        throws AutoscaledProcessRuntimeException {
        // Kafka's assign replaces any earlier assignment of this consumer with exactly these
        // partitions.
        sideEffectConsumer.assign(dirtySideEffectPartitions);
        Map<TopicPartition, OffsetAndMetadata> committedOffsets;
        try {
            // The timeout comes from the side effect check setting in EPExConfiguration, and a
            // Kafka timeout is rethrown as AutoscaledProcessRuntimeException.
            committedOffsets = sideEffectConsumer.committed(dirtySideEffectPartitions, Duration.ofMillis(((EPExConfiguration)
                    ConfigurationFactory.getConfiguration(EPExConfiguration.class)).getSideEffectCheckTimeoutMs()));
        } catch(TimeoutException e) {
            throw new AutoscaledProcessRuntimeException("Timed out waiting for committed offsets after rebalance. There is likely an ongoing transaction", e);
        }
        for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : committedOffsets.entrySet()) {
            TopicPartition topicPartition = entry.getKey();
            OffsetAndMetadata offsetAndMetadata = entry.getValue();
            LOG.info("Checking partition " + topicPartition + " for side effects");
            KafkaNonSensitiveLogger.nsInfoKafkaSideEffectCheck(topicPartition, offsetAndMetadata);
            // Kafka reports a partition with no committed offset as a null value; such a partition
            // is logged but not sought, so it keeps the position the consumer resolves on its own.
            if (entry.getValue() != null) {
                sideEffectConsumer.seek(topicPartition, offsetAndMetadata);
            }
        }
    }
}
