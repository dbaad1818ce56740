/*
 * Turns Kafka polls into batches of PendingActorRequest, reading a main topic and, while the
 * partition manager reports unprocessed side effects, a side-effect log topic through two separate
 * consumers. Each poll reads the main queue first. When side-effect partitions are marked for
 * checking, the side-effect consumer is narrowed to just those partitions and polled. Any
 * side-effect records then take precedence over the main batch, whose consumer is rewound to its
 * committed offsets so those records are fetched again later. Once a side-effect poll comes back
 * empty and the lag check passes, the checks are cleared and those partitions paused; the
 * commit-stage exception stored by the setter is attached to every request built on later polls.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.LargeActorStore;
import com.torneno.expr.server.environment.epex.exceptions.ActorReferenceException;
import com.torneno.expr.server.environment.epex.exceptions.ActorRequestEvaluableInitializationException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessCommitStageException;
import com.torneno.expr.server.environment.epex.exceptions.LargeActorStorageRuntimeException;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.logging.KafkaNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.logging.NonZeroSideEffectLagException;
import com.torneno.expr.server.environment.epex.logging.PausedSideEffectLogException;
import com.torneno.expr.server.environment.epex.logging.SideEffectLagException;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.log4j.Logger;

final class ConsumerPollHandler {

  private static final Logger LOG = Logger.getLogger(ConsumerPollHandler.class);

  /**
   * Set between polls and handed to every request built afterwards, with null replaced by the
   * EMPTY_COMMIT_STAGE_EXCEPTION sentinel at each use; nothing in this class clears it.
   */
  private AutoscaledProcessCommitStageException previousCommitStageException;

  private final String mainTopicName;
  private final String sideEffectTopicName;
  private final KafkaConsumerManager consumerManager;
  private final KafkaPartitionManager partitionManager;
  private final LargeActorStore largeActorStore;
  /**
   * Field initializers run in textual order, so this must stay above the two Duration fields that
   * read it.
   */
  private final EPExConfiguration epexConfiguration = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
  private final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;
  /**
   * Built once from the configured milliseconds; the same timeout bounds every main-queue poll.
   */
  private final Duration mainPollingDurationMs = Duration.ofMillis(epexConfiguration.getMainPollDurationMs());
  private final Duration sideEffectPollingDurationMs = Duration.ofMillis(epexConfiguration.getSideEffectPollDurationMs());
  private final ConsumerPollExceptionHandler pollExceptionHandler;

  ConsumerPollHandler(EPExPollerKafkaInitializer kafkaInitializer, KafkaConsumerManager consumerManager,
      KafkaPartitionManager partitionManager, LargeActorStore largeActorStore,
      Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier) {
    this.mainTopicName = Objects.requireNonNull(kafkaInitializer.mainTopicName());
    this.sideEffectTopicName = Objects.requireNonNull(kafkaInitializer.sideEffectLogTopicName());
    this.consumerManager = Objects.requireNonNull(consumerManager);
    this.partitionManager = Objects.requireNonNull(partitionManager);
    this.largeActorStore = Objects.requireNonNull(largeActorStore);
    this.pollExceptionHandler = new ConsumerPollExceptionHandler();
    this.actorRequestEvaluableFactorySupplier = actorRequestEvaluableFactorySupplier;
  }

  /**
   * Returns exactly one batch: the side-effect requests if any were found, otherwise the
   * main-queue requests. Lag exceptions other than the paused case propagate to the caller.
   */
  List<PendingActorRequest> poll() {
    List<PendingActorRequest> mainQueueMessages = pollMainQueue();
    // No side effects are pending, so the main batch is returned without touching the side-effect
    // consumer.
    if (partitionManager.allSideEffectsProcessed()) {
      return mainQueueMessages;
    }
    List<PendingActorRequest> sideEffectMessages;
    try {
      sideEffectMessages = checkSideEffectLog(mainQueueMessages);
    } catch (PausedSideEffectLogException e) {
      LOG.error(e);
      // By this point the main consumer has already been rewound, so this round yields nothing and
      // the same main messages are fetched again on a later poll.
      return Collections.emptyList();
    }
    // An empty side-effect list means checkSideEffectLog found nothing and paused those
    // partitions, leaving the main consumer where it was, so the main batch is still valid.
    return sideEffectMessages.isEmpty() ? mainQueueMessages : sideEffectMessages;
  }

  /**
   * Only stores the reference; it takes effect the next time pollMainQueue or pollSideEffectLog
   * builds a request.
   */
  void setPreviousCommitStageException(AutoscaledProcessCommitStageException commitStageException) {
    this.previousCommitStageException = commitStageException;
  }

  /**
   * Polls only the partitions the partition manager marks for checking, mapped by partition number
   * onto the side-effect topic. Every main request must carry a Kafka record, since orElseThrow is
   * called on each one when the main consumer is rewound.
   */
  private List<PendingActorRequest> checkSideEffectLog(List<PendingActorRequest> mainQueueMessages) throws
      SideEffectLagException, NonZeroSideEffectLagException {
    Set<TopicPartition> sideEffectLogPartitions = partitionManager.getPartitionsToSideEffectCheck()
        .stream()
        .map(partition -> new TopicPartition(sideEffectTopicName, partition))
        .collect(Collectors.toSet());
    List<PendingActorRequest> sideEffectLogMessages;
    try (CloseableSpan span = TracingHelper.createCloseableSpan("epexPollSideEffectLog")) {
      sideEffectLogMessages = pollSideEffectLog(sideEffectLogPartitions);
      // Empty means either there were no partitions to check, or the poll returned nothing and the
      // lag sanity check passed; either way the checks are cleared and the partitions paused until
      // marked again.
      if (sideEffectLogMessages.isEmpty()) {
        partitionManager.clearSideEffectChecks();
        consumerManager.getConsumer(KafkaConsumerManager.ConsumerTopicType.SIDE_EFFECT).pause(sideEffectLogPartitions);
        KafkaNonSensitiveLogger.nsInfoAllSideEffectMessagesProcessed(LOG);
        return Collections.emptyList();
      }
    } catch (SideEffectLagException | NonZeroSideEffectLagException | LargeActorStorageRuntimeException e) {
      EPExTracingUtils.logAndAddToTrace(LOG, e);
      // Since we will need to recheck all the offsets in the side effect log for these messages, move the consumer's
      // position back to the last committed offset in the main queue
      moveMainConsumerBackToCommittedOffset(mainQueueMessages.stream()
          .map(request -> (ConsumerRecord<String, String>) request.getKafkaRecord().orElseThrow())
          .collect(Collectors.toList()));
      // If every checked side-effect partition is paused, the caller gets
      // PausedSideEffectLogException, which poll turns into an empty batch; otherwise the original
      // exception is rethrown.
      if (consumerManager.getConsumer(KafkaConsumerManager.ConsumerTopicType.SIDE_EFFECT).paused()
          .containsAll(sideEffectLogPartitions)) {
        throw new PausedSideEffectLogException();
      } else {
        EPExTracingUtils.logAndAddToTrace(LOG, e);
        throw e;
      }
    }
    // Reset all of the main queue messages that were prefetched so that they are polled again after the side
    // effects have been processed
    moveMainConsumerBackToCommittedOffset(mainQueueMessages.stream()
        .map(request -> (ConsumerRecord<String, String>) request.getKafkaRecord().orElseThrow())
        .collect(Collectors.toList()));
    return sideEffectLogMessages;
  }

  /**
   * For each distinct partition among the records, seeks to that partition's committed offset, or
   * to the beginning when none is committed. Example: given records at partition 3 offsets 10 and
   * 11 plus partition 5 offset 2, with partition 3 committed at 10 and partition 5 uncommitted,
   * partition 3 is sought to 10 and partition 5 to its start.
   */
  private void moveMainConsumerBackToCommittedOffset(Iterable<ConsumerRecord<String, String>> mainQueueMessages) {
    Consumer<String, String> mainConsumer = consumerManager.getConsumer(KafkaConsumerManager.ConsumerTopicType.MAIN);
    StreamSupport.stream(mainQueueMessages.spliterator(), false)
        .map(this::topicPartition)
        .distinct().forEach(partition -> {
          Set<TopicPartition> partitionSet = Set.of(partition);
          OffsetAndMetadata committedOffset = mainConsumer.committed(partitionSet).get(partition);
          if (committedOffset != null) {
            mainConsumer.seek(partition, committedOffset.offset());
          } else {
            mainConsumer.seekToBeginning(partitionSet);
          }
        });
  }

  private TopicPartition topicPartition(ConsumerRecord<?, ?> consumerRecord) {
    return new TopicPartition(consumerRecord.topic(), consumerRecord.partition());
  }

  /**
   * An empty poll returns an empty list before the driver-transaction checks are touched.
   */
  private List<PendingActorRequest> pollMainQueue() {
    Consumer<String, String> mainConsumer =
        consumerManager.getConsumer(KafkaConsumerManager.ConsumerTopicType.MAIN);
    ConsumerRecords<String, String> consumerRecords = mainConsumer.poll(mainPollingDurationMs);
    if (consumerRecords.isEmpty()) {
      return Collections.emptyList();
    }
    List<PendingActorRequest> polledKafkaActorRequests = new ArrayList<>(consumerRecords.count());
    // Same null-to-sentinel rule as in pollSideEffectLog, so every request receives a non-null
    // commit-stage exception.
    AutoscaledProcessCommitStageException commitStageException = previousCommitStageException == null ?
        AutoscaledProcessCommitStageException.EMPTY_COMMIT_STAGE_EXCEPTION : previousCommitStageException;
    // Only records of the main topic become requests, even if the consumer returned records from
    // other topics.
    Iterable<ConsumerRecord<String, String>> mainTopicMessages = consumerRecords.records(mainTopicName);
    for (ConsumerRecord<String, String> kafkaRecord : mainTopicMessages) {
      TopicPartition partitionOfMessage = ActorTransactionHandlerImpl.createTopicPartition(kafkaRecord);
      // Read after the poll, so this is the offset of the next record the consumer would fetch
      // from that partition; records from the same partition in one batch therefore share the same
      // value.
      long consumerPosition = mainConsumer.position(partitionOfMessage);
      // Read per record, before the checks for this batch's partitions are removed below.
      boolean enableDriverTransactionCheck = partitionManager.isCheckingDriverTransaction(kafkaRecord.partition());
      try {
        PendingActorRequest pendingActorRequest = new KafkaQueuePendingActorRequest(kafkaRecord, consumerPosition,
            enableDriverTransactionCheck, commitStageException, largeActorStore, actorRequestEvaluableFactorySupplier);
        polledKafkaActorRequests.add(pendingActorRequest);
      } catch (ActorRequestEvaluableInitializationException e) {
        pollExceptionHandler.handleActorRequestEvaluableInitializationException(e);
      } catch (ActorReferenceException e) {
        pollExceptionHandler.handleActorReferenceException(e, kafkaRecord);
      } catch (LargeActorStorageRuntimeException e) {
        // Rewinds every partition in this batch to its committed offset before the exception
        // leaves, so none of the batch's records are skipped on the next poll.
        moveMainConsumerBackToCommittedOffset(mainTopicMessages);
        throw pollExceptionHandler.handleAndGetLargeActorStorageRuntimeException(e);
      }
      if (LOG.isDebugEnabled()) {
        String message = "Polled message " + kafkaRecord.topic() + "-" + kafkaRecord.partition() + "-" + kafkaRecord.offset();
        LOG.debug(message);
        KafkaNonSensitiveLogger.nsDebugKafkaPolledMessage(kafkaRecord);
      }}
    // Clears the driver-transaction check by partition number for every partition in the returned
    // records, including partitions whose records failed to initialise.
    partitionManager.removeDriverTransactionCheck(consumerRecords.partitions()
        .stream()
        .map(TopicPartition::partition)
        .collect(Collectors.toSet()));
    return polledKafkaActorRequests;
  }

  /**
   * Returns empty without polling when there is nothing to check. Unlike the main queue, all
   * returned records are used without filtering by topic, and each request has its
   * driver-transaction check enabled.
   */
  private List<PendingActorRequest> pollSideEffectLog(Set<TopicPartition> dirtySideEffectPartitions) throws
      SideEffectLagException, NonZeroSideEffectLagException {
    if (dirtySideEffectPartitions.isEmpty()) {
      return Collections.emptyList();
    }
    Consumer<String, String> sideEffectConsumer =
        consumerManager.getConsumer(KafkaConsumerManager.ConsumerTopicType.SIDE_EFFECT);
    // Leaves only the partitions under check unpaused, so the poll below fetches from them alone.
    pauseCleanAndResumeDirtyPartitions(sideEffectConsumer);
    ConsumerRecords<String, String> sideEffectConsumerRecords = sideEffectConsumer.poll(sideEffectPollingDurationMs);
    TracingHelper.setTag("sideEffectPollCount", sideEffectConsumerRecords.count());
    if (sideEffectConsumerRecords.isEmpty()) {
      // An empty poll alone does not show the partitions are caught up; the sanity check throws if
      // lag remains or cannot be established.
      sideEffectPartitionSanityCheck(dirtySideEffectPartitions, sideEffectConsumer);
      // The consumer returned an empty ConsumerRecords object and the sanity check passed, so no
      // unpollable side effects have been detected.
      return Collections.emptyList();
    }
    List<PendingActorRequest> polledSideEffectRequests = new ArrayList<>();
    AutoscaledProcessCommitStageException commitStageException = previousCommitStageException == null ?
        AutoscaledProcessCommitStageException.EMPTY_COMMIT_STAGE_EXCEPTION : previousCommitStageException;
    for (ConsumerRecord<String, String> kafkaRecord : sideEffectConsumerRecords) {
      try {
        long consumerPosition = sideEffectConsumer.position(new TopicPartition(kafkaRecord.topic(), kafkaRecord.partition()));
        PendingActorRequest pendingActorRequest = new KafkaQueuePendingActorRequest(kafkaRecord, consumerPosition, true,
            commitStageException, largeActorStore, actorRequestEvaluableFactorySupplier);
        polledSideEffectRequests.add(pendingActorRequest);
      } catch (ActorRequestEvaluableInitializationException e) {
        pollExceptionHandler.handleActorRequestEvaluableInitializationException(e);
      } catch (ActorReferenceException e) {
        pollExceptionHandler.handleActorReferenceException(e, kafkaRecord);
      } catch (LargeActorStorageRuntimeException e) {
        // No seek happens here, unlike in pollMainQueue; when this propagates, checkSideEffectLog
        // rewinds the main consumer.
        throw pollExceptionHandler.handleAndGetLargeActorStorageRuntimeException(e);
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Polled message " + kafkaRecord.topic() + "-" + kafkaRecord.partition() + "-" + kafkaRecord.offset());
        KafkaNonSensitiveLogger.nsDebugKafkaPolledMessage(kafkaRecord);
      }
    }
    return polledSideEffectRequests;
  }

  /**
   * Assigned partitions not under check are paused on the side-effect topic, and those under check
   * are resumed. A partition under check that is still paused after the resume is only logged as
   * an error.
   */
  private void pauseCleanAndResumeDirtyPartitions(Consumer<String, String> sideEffectConsumer) {
    Set<TopicPartition> partitionsToPause = partitionManager.getAssignedPartitions()
        .stream()
        .filter(partition -> !partitionManager.getPartitionsToSideEffectCheck().contains(partition))
        .map(partition -> new TopicPartition(sideEffectTopicName, partition))
        .collect(Collectors.toSet());
    sideEffectConsumer.pause(partitionsToPause);
    Set<TopicPartition> partitionsToResume = partitionManager.getPartitionsToSideEffectCheck()
        .stream()
        .map(partition -> new TopicPartition(sideEffectTopicName, partition))
        .collect(Collectors.toSet());
    sideEffectConsumer.resume(partitionsToResume);
    // Log any partition that is still paused after being resumed
    for (int partition : partitionManager.getPartitionsToSideEffectCheck()) {
      TopicPartition sideEffectTopicPartition = new TopicPartition(sideEffectTopicName, partition);
      if (sideEffectConsumer.paused().contains(sideEffectTopicPartition)) {
        KafkaNonSensitiveLogger.nsErrorPausedSideEffectPartitions(sideEffectTopicPartition);
      }
    }
  }

  /**
   * Throws unless every dirty partition is known to have no remaining lag. currentLag is empty
   * when the consumer has no cached lag; in that case end offsets for all dirty partitions are
   * fetched at most once per call and the lag is read again. Example: empty lag with end offset 7
   * throws SideEffectLagException carrying 7; empty lag with end offset 0 passes; lag 2 throws
   * NonZeroSideEffectLagException; lag 0 passes.
   */
  private void sideEffectPartitionSanityCheck(Set<TopicPartition> dirtySideEffectPartitions, Consumer<String, String> sideEffectConsumer) throws
      SideEffectLagException, NonZeroSideEffectLagException {
    Map<TopicPartition, Long> endOffsets = new HashMap<>();
    for (TopicPartition dirtyPartition : dirtySideEffectPartitions) {
      OptionalLong lagOnPartition = sideEffectConsumer.currentLag(dirtyPartition);
      // The lag may be unknown to the consumer; fetch the end offsets once and check the lag again
      if (lagOnPartition.isEmpty() && endOffsets.isEmpty()) {
        endOffsets.putAll(requireEndOffsets(sideEffectConsumer, dirtySideEffectPartitions, dirtyPartition));
        lagOnPartition = sideEffectConsumer.currentLag(dirtyPartition);
      }
      // A partition missing from the fetched end-offset map, or the case where no fetch was made,
      // ends up in this branch when the lag is still unknown.
      if (lagOnPartition.isEmpty() && endOffsets.get(dirtyPartition) == null) {
        // We have failed to access the partition so all bets are off, so to speak
        throw new SideEffectLagException(dirtyPartition);
      } else if (lagOnPartition.isEmpty() && endOffsets.get(dirtyPartition) > 0) {
        // We were able to get the end offsets and know there is a message that has yet to be processed. But we failed to
        // get the current lag, so pause the consumer as a safety measure
        throw new SideEffectLagException(dirtyPartition, endOffsets.get(dirtyPartition));
      } else if (lagOnPartition.isPresent() && lagOnPartition.getAsLong() > 0) {
        // We have successfully accessed the partition but we still have a non-zero lag, which is also not good
        throw new NonZeroSideEffectLagException(dirtyPartition, lagOnPartition.getAsLong(), sideEffectConsumer);
      }
    }
  }

  /**
   * Never returns an empty map. An empty result, or a timeout, authentication or authorization
   * failure, becomes a SideEffectLagException for the partition that triggered the fetch.
   */
  private static Map<TopicPartition, Long> requireEndOffsets(Consumer<String, String> sideEffectConsumer, Set<TopicPartition> dirtySideEffectPartitions,
      TopicPartition dirtyPartition) throws SideEffectLagException{
    try {
      Map<TopicPartition, Long> endOffsets = sideEffectConsumer.endOffsets(dirtySideEffectPartitions);
      if (endOffsets.isEmpty()) {
        throw new SideEffectLagException(dirtyPartition);
      }
      return endOffsets;
    } catch (TimeoutException | AuthenticationException | AuthorizationException e) {
      throw new SideEffectLagException(dirtyPartition, e);
    }
  }
}
