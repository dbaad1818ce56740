/*
 * Static log calls for actor-request failures. Each describes a request through
 * toNonSensitiveString and a failure only through its exception class, never its message.
 */
package com.torneno.expr.server.environment.epex.logging;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.kafka.PendingActorRequest;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.log4j.Logger;

/** Logs failures around actor requests with only their uuids, domains and Kafka positions. */
public final class ActorRequestEvaluableNonSensitiveLogger {
  private static final Logger LOG = Logger.getLogger(ActorRequestEvaluableNonSensitiveLogger.class);

  private ActorRequestEvaluableNonSensitiveLogger() {}

  /**
   * Shows only the definition uuid, runtime uuid, domain and continueAt. A null request gives
   * "null", so the calls below can log a missing request without throwing.
   */
  public static String toNonSensitiveString(ActorRequestEvaluable actorRequestEvaluable) {
    if (actorRequestEvaluable == null) {
      return "null";
    }
    return "ActorRequestEvaluable{definition=" + actorRequestEvaluable.getActorDefinitionUuid() + ", runtime="
        + actorRequestEvaluable.getRuntimeUuid() + ", domain=" + actorRequestEvaluable.getDomain() + ", continueAt="
        + actorRequestEvaluable.getContinueAt() + "}";
  }

  /**
   * Only the exception's class is written, for example "(java.io.IOException)".
   */
  public static void nsErrorActorRequestEvaluableInitializationFailed(Throwable t) {
    LOG.error("Could not create an actor request from a Kafka record (" + t.getClass().getName() + ")");
  }

  /**
   * Writes the record's position as topic-partition@offset, for example "events-3@42". The key is
   * appended only when it is not null. The record and the throwable must not be null.
   */
  public static void nsErrorInvalidActorRequestEvaluableReference(Throwable t, ConsumerRecord<?, ?> kafkaRecord,
      DataProtocolKey key) {
    LOG.error("No valid actor reference in record " + kafkaRecord.topic() + "-" + kafkaRecord.partition() + "@"
        + kafkaRecord.offset() + (key == null ? "" : " with key " + key) + " (" + t.getClass().getName() + ")");
  }

  public static void nsErrorFetchActorRequestEvaluableReference(Throwable t) {
    LOG.error("Could not fetch an actor reference from storage (" + t.getClass().getName() + ")");
  }

  /**
   * The debug-enabled check skips building the request's string when debug logging is off.
   */
  public static void nsDebugActorRequestEvaluable(ActorRequestEvaluableDebugType debugType,
      ActorRequestEvaluable actorRequestEvaluable) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(debugType + ": " + toNonSensitiveString(actorRequestEvaluable));
    }
  }

  /**
   * The throwable may be null, in which case the class suffix is left out.
   */
  public static void nsErrorActorRequestEvaluable(ActorRequestEvaluableErrorType errorType,
      ActorRequestEvaluable actorRequestEvaluable, Throwable t) {
    LOG.error(errorType + ": " + toNonSensitiveString(actorRequestEvaluable)
        + (t == null ? "" : " (" + t.getClass().getName() + ")"));
  }

  /**
   * Neither the pending request nor the throwable may be null, since both are dereferenced.
   */
  public static void nsErrorActorRequestEvaluablePrepareActorFailed(PendingActorRequest pendingActorRequest, Throwable t) {
    LOG.error("Could not prepare actor of " + toNonSensitiveString(pendingActorRequest.getActorRequestEvaluable())
        + " (" + t.getClass().getName() + ")");
  }

  /**
   * Both the size and the limit are in bytes, for example "of 500000 bytes exceeds the limit of
   * 400000 bytes".
   */
  public static void nsErrorActorTooLarge(ActorRequestEvaluable actorRequestEvaluable, long sizeBytes, long limitBytes) {
    LOG.error("Actor request " + toNonSensitiveString(actorRequestEvaluable) + " of " + sizeBytes
        + " bytes exceeds the limit of " + limitBytes + " bytes");
  }
}
