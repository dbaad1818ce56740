package com.torneno.expr.server.environment.epex.kafka;

import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;

public class KafkaConsumerFactory {
  private final Properties consumerProperties;
  private final Supplier<Deserializer<String>> keyDeserializer;
  private final Supplier<Deserializer<String>> valueDeserializer;

  public KafkaConsumerFactory(Properties consumerProperties,
                              Supplier<Deserializer<String>> keyDeserializer,
                              Supplier<Deserializer<String>> valueDeserializer) {
    this.consumerProperties = Objects.requireNonNull(consumerProperties);
    this.keyDeserializer = Objects.requireNonNull(keyDeserializer);
    this.valueDeserializer = Objects.requireNonNull(valueDeserializer);
  }

  public Consumer<String, String> createConsumer() {
    return new KafkaConsumer<>(consumerProperties, keyDeserializer.get(), valueDeserializer.get());
  }
}
