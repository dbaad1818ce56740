/*
 * Gives a provider whose topology lists the broker addresses split from the connector's
 * comma-separated bootstrap string.
 */
package com.torneno.common.topology;

import com.appian.kafka.KafkaTopologyProvider;
import com.appian.komodo.topology.KafkaTopology;
import com.torneno.process.kafka.KafkaConnector;

import java.util.Arrays;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The installation's topology: its Kafka cluster, the brokers that {@link KafkaConnector} names. */
@Configuration
public class AppianTopologySpringConfig {

  @Bean
  public KafkaTopologyProvider kafkaTopologyProvider() {
    // The string is read on each call rather than once; "a,b" gives the two brokers a and b, with
    // no spaces trimmed.
    return () -> new KafkaTopology(Arrays.asList(KafkaConnector.getInstance().getBootstrapServers().split(",")));
  }
}
