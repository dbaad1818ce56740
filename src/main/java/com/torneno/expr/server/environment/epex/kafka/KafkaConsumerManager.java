/*
 * Holds at most one Kafka consumer per topic type in an EnumMap and creates each one from the
 * factories supplied by EPExPollerKafkaInitializer. A MAIN consumer exists only between
 * openConsumer and removeConsumer. getConsumer creates a SIDE_EFFECT consumer lazily on its first
 * request. removeConsumer closes the consumer before dropping it from the map.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.google.common.annotations.VisibleForTesting;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.clients.consumer.Consumer;

/**
 * Class to manage multiple consumers. This consumer receives factories for the various consumer types (one per type)
 * and is responsible for maintaining the opening and closing of consumers.
 * Each consumer receives its own kafka client id upon creation.
 *
 */
final class KafkaConsumerManager {
  /**
   * EnumMap is not synchronized, and the manager adds no locking around it.
   */
  private final Map<ConsumerTopicType, Consumer<String, String>> consumers;
  private final KafkaConsumerFactory<String, String> kafkaEPExSideEffectConsumerFactory;
  private final KafkaConsumerFactory<String, String> kafkaEPExMainConsumerFactory;

  @VisibleForTesting
  public static final String TOPIC_HAS_NO_CONSUMER_DEFINED = "Topic %s has no consumer defined.";

  /**
   * Both factories must be non-null; the map starts empty, so no consumer exists until one is
   * opened or lazily requested.
   */
  KafkaConsumerManager(EPExPollerKafkaInitializer kafkaInitializer) {
    this.kafkaEPExSideEffectConsumerFactory = Objects.requireNonNull(kafkaInitializer.sideEffectConsumerFactory());
    this.kafkaEPExMainConsumerFactory = Objects.requireNonNull(kafkaInitializer.mainConsumerFactory());
    consumers = new EnumMap<>(ConsumerTopicType.class);
  }

  Consumer<String, String> getConsumer(ConsumerTopicType topic) throws AutoscaledProcessIllegalStateRuntimeException {
    if(ConsumerTopicType.SIDE_EFFECT == topic) {
      return consumers.computeIfAbsent(ConsumerTopicType.SIDE_EFFECT, type -> kafkaEPExSideEffectConsumerFactory.createConsumer());
    }else {
      // For MAIN, a consumer that was never opened or has already been removed fails this check
      // with the topic named in the message.
      EPExPreconditions.checkState(consumers.containsKey(topic), TOPIC_HAS_NO_CONSUMER_DEFINED, topic);
      return consumers.get(topic);
    }
  }

  void openConsumer(ConsumerTopicType topic) {
    // Because getConsumer(SIDE_EFFECT) creates and stores a consumer, a later
    // openConsumer(SIDE_EFFECT) fails this check.
    EPExPreconditions.checkState(consumers.get(topic) == null, "Consumer is already open");
    // The switch covers every enum constant, so it needs no default branch.
    Consumer<String, String> openedConsumer = switch (topic) {
      case MAIN: yield kafkaEPExMainConsumerFactory.createConsumer();
      case SIDE_EFFECT: yield kafkaEPExSideEffectConsumerFactory.createConsumer();
    };

    consumers.put(topic, openedConsumer);
  }

  void removeConsumer(ConsumerTopicType topic) throws AutoscaledProcessIllegalStateRuntimeException {
    EPExPreconditions.checkState(consumers.get(topic) != null, "Consumer is already closed");
    // The lookup passes because the entry was just checked; if close throws, the entry stays in
    // the map.
    getConsumer(topic).close();
    consumers.remove(topic);
  }

  /**
   * Types of consumers
   */
  enum ConsumerTopicType {
    MAIN, SIDE_EFFECT;
  }
}
