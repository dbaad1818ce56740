/*
 * Creates or checks a fixed set of Kafka topics at startup and blocks until each one can be used.
 * initialize goes through the held topics in iteration order and calls ensureAvailable for each.
 * ensureAvailable asks the TopicManagerSelector for the manager that handles that topic name. It
 * retries retriable Kafka failures with a fixed 250 ms sleep between attempts. A non-retriable
 * failure, or running out of the wait budget, throws AppianRuntimeException and stops
 * initialization of the remaining topics.
 */
package com.torneno.expr.server.environment.epex.kafka;

import static com.torneno.suiteapi.common.exceptions.ErrorCode.GENERIC_ERROR;
import static java.lang.String.format;

import com.appian.kafka.TopicManagerSelector;
import com.torneno.expr.server.environment.epex.logging.KafkaNonSensitiveLogger;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.errors.RetriableException;
import org.apache.log4j.Logger;

public class EPExKafkaTopicsImpl implements EPExKafkaTopics {
  private static final Logger LOG = Logger.getLogger(EPExKafkaTopicsImpl.class);
  /**
   * Total retry budget per topic: 5,000,000 ms (about 83 minutes), reached after 20,000 sleeps of
   * 250 ms; because it is an exact multiple of SLEEP_FOR_MS, the loop stops with totalWait exactly
   * equal to it.
   */
  private static final long MAX_TOPIC_WAIT_TIME_MILLIS = 5000000;
  private static final long SLEEP_FOR_MS = 250L;
  /**
   * 5000 ms; a warning is logged each time the accumulated wait reaches a multiple of this, which
   * is every 20 sleeps.
   */
  private static final long SLEEP_WARN_MS = TimeUnit.MILLISECONDS.convert(5L, TimeUnit.SECONDS);

  private final TopicManagerSelector topicManagerSelector;
  private final Collection<EPExKafkaTopic> epexKafkaTopics;

  public EPExKafkaTopicsImpl(TopicManagerSelector topicManagerSelector, Collection<EPExKafkaTopic> epexKafkaTopics) {
    this.topicManagerSelector = Objects.requireNonNull(topicManagerSelector);
    // Wraps the caller's collection in a read-only view rather than copying it, so later changes
    // to the passed collection are still seen; a null collection throws NullPointerException here.
    this.epexKafkaTopics = Collections.unmodifiableCollection(epexKafkaTopics);
  }

  /*
   * Create the required EPEx Kafka topics. This method is idempotent. Throws an AppianRuntimeException if
   * anything goes wrong that we can't handle gracefully. Note that this method may block for an arbitrary amount
   * of time.
   */
  @Override
  public void initialize() {
    for (final EPExKafkaTopic topic : this.getEpexKafkaTopics()) {
      final String topicName = topic.getTopicName();
      final int numPartitions = topic.getNumPartitions();
      final String logMessage = "EPExKafkaTopics: initializing for topic [" + topicName + "] with [" + numPartitions +
          "] partitions";
      LOG.info(logMessage);
      KafkaNonSensitiveLogger.nsInfoKafkaInitializeTopic(topic);
      // Blocks for each topic in turn; an exception here leaves the later topics in the loop
      // uninitialized.
      ensureAvailable(topic);
    }
  }

  @Override
  public Collection<EPExKafkaTopic> getEpexKafkaTopics() {
    return Collections.unmodifiableCollection(epexKafkaTopics);
  }

  @VisibleForTesting
  void ensureAvailable(EPExKafkaTopic topic) {
    long totalWait = 0L;
    final String topicName = topic.getTopicName();
    // Each pass makes one attempt; a success breaks out before any sleep, so a topic that is
    // already available costs no wait.
    while (totalWait < MAX_TOPIC_WAIT_TIME_MILLIS) {
      try {
        topicManagerSelector.selectTopicManager(topicName).ensureAvailable(topicName, topic.getNumPartitions());
        break;
      } catch (RetriableException retriableException) {
        String message = format("Retrying to ensure topic %s is available.", topicName);
        LOG.debug(message, retriableException);
        KafkaNonSensitiveLogger.nsDebugKafkaEnsureTopicAvailableRetry(topic, retriableException);
      } catch (Throwable t) {
        // Other failures, such as wrapped exceptions, are retried only if some exception in the
        // cause chain is a RetriableException; anything else is logged and rethrown wrapped.
        if (!Throwables.getCausalChain(t).stream().anyMatch(RetriableException.class::isInstance)) {
          String message = format("Non retriable error creating topic %s", topicName);
          LOG.error(message, t);

          KafkaNonSensitiveLogger.nsErrorKafkaEnsureTopicAvailableNoRetry(topic, t);
          throw new AppianRuntimeException(GENERIC_ERROR, t);
        }

        String message = format("Retrying to ensure topic %s is available.", topicName);
        LOG.debug(message, t);
        KafkaNonSensitiveLogger.nsDebugKafkaEnsureTopicAvailableRetry(topic, t);
      }

      String message = format("Waiting for Kafka to make topic %s available ...", topicName);
      LOG.info(message);
      KafkaNonSensitiveLogger.nsInfoKafkaEnsureTopicWaiting(topic);
      // An interrupt does not cut this sleep short; the budget counts only sleep time, not time
      // spent inside ensureAvailable calls, so real elapsed time can exceed it.
      Uninterruptibles.sleepUninterruptibly(SLEEP_FOR_MS, TimeUnit.MILLISECONDS);
      totalWait += SLEEP_FOR_MS;
      // Example: after the 20th failed attempt totalWait is 5000 and 5000 % 5000 == 0, so "Waited
      // over 5s" is logged; at 10000 it logs 10s.
      if (totalWait % SLEEP_WARN_MS == 0) {
        String waitedMessage = format("Waited over %ds for topic %s to be available.",
                TimeUnit.MILLISECONDS.toSeconds(totalWait),
                topicName);
        LOG.warn(waitedMessage);
        KafkaNonSensitiveLogger.nsWarnKafkaEnsureTopicWaited(topic, totalWait);
      }
    }
    // Reached only when the budget ran out, because a successful attempt breaks out while
    // totalWait is still below the maximum.
    if (totalWait >= MAX_TOPIC_WAIT_TIME_MILLIS) {
      String message = format("Timed out waiting for %s topic to be available", topicName);
      LOG.error(message);
      KafkaNonSensitiveLogger.nsErrorKafkaEnsureTopicWaitTimeout(topic);
      throw new AppianRuntimeException(GENERIC_ERROR);
    }
  }
}
