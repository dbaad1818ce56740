package com.appian.komodo.util.kafka;

import com.appian.komodo.topology.KafkaTopology;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.errors.TopicExistsException;

/**
 * Stand-in for the maker's topic manager: creates topics on the brokers of its topology through
 * the Kafka admin client, and checks that they are there with the partitions asked for. Kafka's
 * errors reach the caller unchecked as they are, so that a retriable one can be told apart.
 */
public class TopicManager {
  private final KafkaTopology topology;
  private final KafkaTopicConfiguration topicConfiguration;

  public TopicManager(KafkaTopology topology, KafkaTopicConfiguration topicConfiguration) {
    this.topology = topology;
    this.topicConfiguration = topicConfiguration;
  }

  public KafkaTopology getKafkaTopology() {
    return topology;
  }

  /**
   * Creates the topic with {@code numPartitions} partitions and its configured settings unless it
   * exists, and adds partitions to an existing topic that has fewer.
   */
  public void ensureAvailable(String topicName, int numPartitions) {
    Properties properties = new Properties();
    properties.setProperty(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, String.join(",", topology.getKafkaHosts()));
    try (Admin admin = Admin.create(properties)) {
      NewTopic newTopic = new NewTopic(topicName, Optional.of(numPartitions), Optional.empty())
          .configs(topicConfiguration.getTopicConfiguration(topicName));
      try {
        admin.createTopics(List.of(newTopic)).all().get();
      } catch (ExecutionException e) {
        if (!(e.getCause() instanceof TopicExistsException)) {
          throw unchecked(e);
        }
      }
      TopicDescription description = admin.describeTopics(List.of(topicName)).allTopicNames().get().get(topicName);
      if (description.partitions().size() < numPartitions) {
        admin.createPartitions(Map.of(topicName, NewPartitions.increaseTo(numPartitions))).all().get();
      }
    } catch (ExecutionException e) {
      throw unchecked(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptException(e);
    }
  }

  private static RuntimeException unchecked(ExecutionException e) {
    return e.getCause() instanceof RuntimeException runtimeException
        ? runtimeException
        : new KafkaException(e.getCause());
  }
}
