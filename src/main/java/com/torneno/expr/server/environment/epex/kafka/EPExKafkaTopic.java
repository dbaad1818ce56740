/*
 * Describes a Kafka topic by its name and partition count.
 */
package com.torneno.expr.server.environment.epex.kafka;

public interface EPExKafkaTopic {
  String getTopicName();
  int getNumPartitions();
}
