/*
 * Drives a pair of Kafka consumers, one on the main topic and one on the side-effect log topic,
 * held by a KafkaConsumerManager and looked up by topic name. Only the main consumer subscribes;
 * this object is passed as its rebalance listener, and on each revoke, assign or loss it forwards
 * to PollerConsumerRebalanceHandler and then manually assigns the side-effect consumer the same
 * partition numbers on the side-effect topic. A single KafkaPartitionManager is shared by the poll
 * handler, the rebalance handler and this class, so partition state recorded in one place is read
 * by the others. resetOffset rewinds both topics for a partition to their committed offsets, and
 * the pause and resume methods log failures instead of throwing.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.LargeActorStore;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.logging.KafkaNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metrics.EPExKafkaMetricsCollector;
import com.torneno.expr.server.environment.epex.timer.TimerStore;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

public class EPExKafkaConsumerImpl implements EPExKafkaConsumer {

  private final KafkaConsumerManager consumerManager;
  private final KafkaPartitionManager kafkaPartitionManager;
  private final ConsumerPollHandler consumerPollHandler;
  private final PollerConsumerRebalanceHandler consumerRebalanceHandler;
  private final WorkerThreadQueue workerThreadQueue;

  private final String mainTopicName;
  private final String sideEffectLogTopicName;

  private static final Logger LOG = Logger.getLogger(EPExKafkaConsumerImpl.class);


  /**
   * Topic names come from the initializer and must be non-null, since getConsumer compares against
   * them with equals.
   */
  EPExKafkaConsumerImpl(EPExPollerKafkaInitializer kafkaInitializer, EPExKafkaMetricsCollector metricsCollector,
    TimerStore timerStore, WorkerThreadQueue workerThreadQueue, LargeActorStore largeActorStore,
    Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier) {
    Objects.requireNonNull(kafkaInitializer);
    this.mainTopicName = Objects.requireNonNull(kafkaInitializer.mainTopicName());
    this.sideEffectLogTopicName = Objects.requireNonNull(kafkaInitializer.sideEffectLogTopicName());
    this.consumerManager = new KafkaConsumerManager(kafkaInitializer);
    this.kafkaPartitionManager = new KafkaPartitionManager();
    this.workerThreadQueue = Objects.requireNonNull(workerThreadQueue);
    this.consumerPollHandler = new ConsumerPollHandler(kafkaInitializer, consumerManager,
      kafkaPartitionManager, largeActorStore, actorRequestEvaluableFactorySupplier);
    this.consumerRebalanceHandler = new PollerConsumerRebalanceHandler(mainTopicName, Objects.requireNonNull(metricsCollector),
      Objects.requireNonNull(timerStore), this.workerThreadQueue, kafkaPartitionManager);
  }
  /**
   * Subscribes the main topic consumer of the {@link KafkaConsumerManager} to the
   * {@link #mainTopicName main topic}, with this instance as the rebalance listener.
   */
  @Override
  public void subscribe() {
    // The side-effect consumer is never subscribed; its partitions are set only by assign in the
    // rebalance callbacks below.
    consumerManager.getConsumer(KafkaConsumerManager.ConsumerTopicType.MAIN).subscribe(
      Collections.singletonList(mainTopicName),
      this);
  }
  
  @Override
  public List<PendingActorRequest> poll() {
    return consumerPollHandler.poll();
  }
  
  @Override
  public ConsumerGroupMetadata getMainTopicGroupMetadata() {
    return getConsumer(getMainTopicName()).groupMetadata();
  }

  @Override
  public ConsumerGroupMetadata getSideEffectTopicGroupMetadata() {
    return getConsumer(getSideEffectTopicName()).groupMetadata();
  }

  
  @Override
  public void openMainConsumer() {
    consumerManager.openConsumer(KafkaConsumerManager.ConsumerTopicType.MAIN);
  }

  @Override
  public boolean isMainConsumerOpen(){
    try {
      // Reports false both when the manager returns null and when it throws
      // AutoscaledProcessIllegalStateRuntimeException, so callers get a boolean instead of an
      // exception.
      return consumerManager.getConsumer(KafkaConsumerManager.ConsumerTopicType.MAIN) != null;
    }
    catch (AutoscaledProcessIllegalStateRuntimeException ex) {
      return false;
    }
  }

  @Override
  public void resetOffset(ModifyOffsetRequest request) {

    TopicPartition topicPartition = request.topicPartition();
    // Any exception carried by the request is handed to the poll handler before the consumers are
    // moved.
    request.getException().ifPresent(consumerPollHandler::setPreviousCommitStageException);
    Consumer<String,String> consumerToReset = getConsumer(topicPartition.topic());

    // make sure that topic partition is being consumed correctly before attempting to reset
    if (topicPartition.topic().equals(sideEffectLogTopicName) && !consumerToReset.assignment().contains(topicPartition)) {
      throw new IllegalStateException("Cannot move consumer for " + topicPartition
        + " because the consumer is not assigned that partition");
    }

    // Both topics are rewound for the same partition number, e.g. a request for side-effect
    // partition 3 seeks main partition 3 and side-effect partition 3, keeping the pair aligned.
    Collection<TopicPartition> topicPartitionsToMoveBack =
      List.of(new TopicPartition(mainTopicName, topicPartition.partition()),
        new TopicPartition(sideEffectLogTopicName, topicPartition.partition()));

    topicPartitionsToMoveBack.forEach(this::seekConsumerPosition);

    TopicPartition sideEffectLogPartition =
      new TopicPartition(sideEffectLogTopicName, topicPartition.partition());
    // After seeking, the partition is marked dirty and the side-effect partition is resumed, so it
    // is polled again even if it had been paused.
    kafkaPartitionManager.addDirtyPartitions(Set.of(topicPartition.partition()));
    getConsumer(sideEffectLogTopicName).resume(Set.of(sideEffectLogPartition));
    
  }

  private void seekConsumerPosition(TopicPartition topicPartition) {
    Consumer<String,String> consumerToReset = getConsumer(topicPartition.topic());
    TopicPartition partitionToReset = new TopicPartition(topicPartition.topic(), topicPartition.partition());
    // committed returns a map keyed by partition; a partition with no committed offset maps to
    // null and is rewound to its earliest offset instead.
    OffsetAndMetadata committedOffset = consumerToReset.committed(Set.of(partitionToReset)).get(partitionToReset);
    if (committedOffset == null) {
      LOG.error("committed offset for " + partitionToReset + " is null, resetting to beginning");
      consumerToReset.seekToBeginning(List.of(partitionToReset));
    } else {
      LOG.info("moving consumer for parititon " + partitionToReset + " to committed offset "
        + committedOffset);
      consumerToReset.seek(partitionToReset, committedOffset);
    }
  }

  /**
   * Retrieves the Kafka consumer for the given topic from the {@link KafkaConsumerManager}.
   * @param topic - The topic from which the consumer is being requested.
   * @return - The consumer for the corresponding topic.
   * @throws IllegalStateException - when the topic is neither the main topic nor the side effect log topic.
   */
  private Consumer<String,String> getConsumer(String topic) throws IllegalStateException{
    // Any topic other than the two configured names throws, e.g. a request for an unrelated topic
    // never reaches either consumer.
    if (mainTopicName.equals(topic)) {
      return consumerManager.getConsumer(KafkaConsumerManager.ConsumerTopicType.MAIN);
    }
    else if (sideEffectLogTopicName.equals(topic)) {
      return consumerManager.getConsumer(KafkaConsumerManager.ConsumerTopicType.SIDE_EFFECT);
    }
    throw new IllegalStateException("Topic %s has no consumer defined."
      .formatted(topic));
  }

  @Override
  public void closeMainConsumer() {
    consumerManager.removeConsumer(KafkaConsumerManager.ConsumerTopicType.MAIN);
  }
  
  /**
   * Provides the topic name of the main topic, that this consumer/server was initialized to poll events from.
   * @return the topic name of the main topic to poll
   */
  @Override
  public String getMainTopicName() {
    return mainTopicName;
  }

  @Override
  public String getSideEffectTopicName() {
    return sideEffectLogTopicName;
  }

  /**
   * Pauses polling of the topic partition on its consumer. Paused partitions can be resumed
   * with {@link #resumePartitionPolling}. Failures are logged.
   * @param topicPartition the partition to pause
   */
  @Override
  public void pausePartitionPolling(TopicPartition topicPartition) {
    try {
      // Errors are logged, not rethrown, so a failed pause leaves the partition's state unchanged
      // without interrupting the caller.
      getConsumer(topicPartition.topic()).pause(List.of(topicPartition));
    }
    catch(Exception e) {
      KafkaNonSensitiveLogger.nsErrorConsumerFailure(KafkaConsumerEventType.PAUSE, topicPartition, e);
    }
  }

  /**
   * Resumes polling a partition that was previously inactivated.
   */
  @Override
  public void resumePartitionPolling(TopicPartition topicPartition) {
    try {
      // A side-effect partition that the partition manager is not checking is not resumed; it is
      // dropped from the worker thread queue and stays paused.
      if (topicPartition.topic().equals(sideEffectLogTopicName) && !kafkaPartitionManager.isCheckingSideEffectLog(topicPartition.partition())) {
        // Side effect partitions that are not being checked are removed from the worker thread queue instead.
        workerThreadQueue.removeSideEffectPartition(topicPartition.partition());
        return;
      }
      Consumer<String, String> consumer = getConsumer(topicPartition.topic());
      consumer.resume(List.of(topicPartition));
    } catch (Exception e) {
      KafkaNonSensitiveLogger.nsErrorConsumerFailure(KafkaConsumerEventType.RESUME, topicPartition, e);
      // A failure on the side-effect topic also removes the side-effect consumer; a failure on the
      // main topic is only logged.
      if (topicPartition.topic().equals(sideEffectLogTopicName)) {
        consumerManager.removeConsumer(KafkaConsumerManager.ConsumerTopicType.SIDE_EFFECT);
      }
    }
  }

  public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
    // The handler runs first, and the side-effect assignment is then rebuilt from the partition
    // manager's assigned partitions, so it reflects whatever the handler has recorded.
    consumerRebalanceHandler.onPartitionsRevoked(partitions);

    // Keep the side effect consumer assigned to the same partitions as the main consumer.
    Set<TopicPartition> newAssignment = getSideEffectAssignment();
    Consumer<String, String> consumer = consumerManager.getConsumer(KafkaConsumerManager.ConsumerTopicType.SIDE_EFFECT);
    consumer.assign(newAssignment);
  }

  public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
    consumerRebalanceHandler.onPartitionsAssigned(partitions);

    Set<TopicPartition> newAssignment = getSideEffectAssignment();
    // assign replaces the whole side-effect assignment rather than adding to it, so partitions no
    // longer assigned to the main consumer drop out.
    Consumer<String, String> sideEffectConsumer = consumerManager.getConsumer(KafkaConsumerManager.ConsumerTopicType.SIDE_EFFECT);
    sideEffectConsumer.assign(newAssignment);
  }

  public void onPartitionsLost(Collection<TopicPartition> partitions) {
    // Same order as the other callbacks: handler first, then reassign the side-effect consumer to
    // match.
    consumerRebalanceHandler.onPartitionsLost(partitions);
    Set<TopicPartition> newAssignment = getSideEffectAssignment();
    consumerManager.getConsumer(KafkaConsumerManager.ConsumerTopicType.SIDE_EFFECT).assign(newAssignment);
  }

  private Set<TopicPartition> getSideEffectAssignment() {
    Set<TopicPartition> newAssignment = new HashSet<>();
    // Maps main partition numbers onto the side-effect topic, e.g. assigned partitions 0 and 2
    // give side-effect topic partitions 0 and 2; an empty set yields an empty assignment.
    for (int partition : kafkaPartitionManager.getAssignedPartitions()) {
      newAssignment.add(new TopicPartition(sideEffectLogTopicName, partition));
    }
    return newAssignment;
  }
}
