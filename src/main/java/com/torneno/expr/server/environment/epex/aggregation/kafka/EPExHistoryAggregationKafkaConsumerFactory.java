package com.torneno.expr.server.environment.epex.aggregation.kafka;

import com.appian.kafka.KafkaTopicManager;
import com.appian.kafka.VoidDeserializer;
import com.appian.komodo.topology.KafkaTopology;
import com.torneno.expr.server.environment.epex.kafka.KafkaConsumerFactory;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Generator for EPEx Aggregation Kafka consumers
 */
public class EPExHistoryAggregationKafkaConsumerFactory implements KafkaConsumerFactory<Void, ProcessHistoryAggregation> {
    EPExProcessAggregationKafkaConsumerConfigImpl consumerConfig;

    /**
     * Function to convert consumed binary protobuf messages to ProcessHistoryAggregation instances
     */
    Deserializer<ProcessHistoryAggregation> aggregationDeserializer;

    /**
     * Constructor
     *
     * @param ktm The KafkaTopicManager to be used
     * @param consumerConfig The ConsumerConfig to be used
     * @param deserializer The deserializer for consumed aggregation messages
     */
    public EPExHistoryAggregationKafkaConsumerFactory(KafkaTopicManager ktm, EPExProcessAggregationKafkaConsumerConfigImpl consumerConfig, ProcessHistoryAggregationDeserializer deserializer) {
        // The topology is chosen by the full topic name, so the hosts belong to the cluster that
        // holds this topic. It is resolved once here, and later topology changes do not reach
        // existing factories.
        KafkaTopology kafkaTopology = ktm.getTopicManagerSelector().selectTopology(EPExHistoryAggregationKafkaTopic.FULL_TOPIC_NAME);
        // Kafka expects its bootstrap hosts as a single comma-separated string.
        kafkaHosts = String.join(",", kafkaTopology.getKafkaHosts());
        this.consumerConfig = consumerConfig;
        this.aggregationDeserializer = deserializer;
    }

    private final String kafkaHosts;

    /**
     * Public method to create an EPEx History Aggregation consumer
     *
     * @return the created Consumer
     */
    @Override
    public Consumer<Void, ProcessHistoryAggregation> createConsumer() {
        // Every call builds a new consumer that the caller owns and must close. KafkaConsumer is
        // not thread-safe, so each polling thread needs its own. Record keys are Void.
        return new KafkaConsumer<>(consumerConfig.defaultConsumerProperties(kafkaHosts), new VoidDeserializer(), aggregationDeserializer);
    }

    /**
     * Get the consumer configuration for this factory.
     *
     * @return The consumer configuration for this factory
     */
    public EPExProcessAggregationKafkaConsumerConfigImpl getConsumerConfiguration() {
        return consumerConfig;
    }
}
