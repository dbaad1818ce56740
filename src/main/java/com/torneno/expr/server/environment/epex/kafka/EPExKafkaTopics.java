/*
 * Declares a set of EPEx Kafka topics with an initialize step.
 */
package com.torneno.expr.server.environment.epex.kafka;

import java.util.Collection;

public interface EPExKafkaTopics {
  void initialize();

  Collection<EPExKafkaTopic> getEpexKafkaTopics();
}
