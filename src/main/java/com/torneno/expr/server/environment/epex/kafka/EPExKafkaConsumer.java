package com.torneno.expr.server.environment.epex.kafka;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.common.TopicPartition;

/**
 * The poller's consumer of the main actor request topic and of the side effect log: it polls the
 * pending actor requests and follows the partitions assigned to it.
 */
public interface EPExKafkaConsumer extends ConsumerRebalanceListener {
  void subscribe();

  List<PendingActorRequest> poll();

  ConsumerGroupMetadata getMainTopicGroupMetadata();

  ConsumerGroupMetadata getSideEffectTopicGroupMetadata();

  void openMainConsumer();

  boolean isMainConsumerOpen();

  void resetOffset(ModifyOffsetRequest request);

  void closeMainConsumer();

  String getMainTopicName();

  String getSideEffectTopicName();

  void pausePartitionPolling(TopicPartition topicPartition);

  void resumePartitionPolling(TopicPartition topicPartition);
}
