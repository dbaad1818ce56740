/*
 * Wraps one consumed Kafka record as a pending actor request. The record is first resolved through
 * the LargeActorStore into a KafkaRecordReference, and an ActorRequestEvaluable is then built from
 * the resolved record. The request also gathers pre-predicates, which getPrePredicates exposes.
 * The side-effect predicate is always added, while the marker predicate is added only when the
 * driver transaction check is enabled. Each predicate returns true to let the request proceed;
 * otherwise it reports an IllegalStateException through the exception handler, the trace and the
 * non-sensitive log, and returns false.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.ActorDbMarker;
import com.torneno.expr.server.environment.epex.LargeActorStore;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.exceptions.ActorRequestEvaluableInitializationException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessCommitStageException;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.exec.PreparedActor;
import com.torneno.expr.server.environment.epex.exec.PreparedActorExceptionHandler;
import com.torneno.expr.server.environment.epex.logging.PreparedActorFailureType;
import com.torneno.expr.server.environment.epex.logging.PreparedActorNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.log4j.Logger;

/**
 * Pending actor request built from a record read from the Kafka queue.
 */
public class KafkaQueuePendingActorRequest implements PendingActorRequest {
  private static final Logger LOG = Logger.getLogger(KafkaQueuePendingActorRequest.class);

  private final ActorRequestEvaluable actorRequestEvaluable;
  private final KafkaRecordReference kafkaRecordReference;
  /**
   * Failure from an earlier commit stage. Its message is appended to a rejection message only when
   * it reports this request's runtime UUID.
   */
  private final AutoscaledProcessCommitStageException previousCommitStageException;
  private final boolean performDriverTransactionCheck;
  /**
   * Lambdas keep Object identity for equals and hashCode, so both predicates survive in the
   * HashSet. getPrePredicates hands out an immutable copy.
   */
  private final Collection<InternalPrePredicate> prePredicates;

  public KafkaQueuePendingActorRequest(ConsumerRecord<String, String> consumerRecord, long consumerPosition,
      boolean performDriverTransactionCheck, AutoscaledProcessCommitStageException previousCommitStageException,
      LargeActorStore largeActorStore, Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier)
          throws ActorRequestEvaluableInitializationException {
    Objects.requireNonNull(largeActorStore);
    Objects.requireNonNull(consumerRecord);
    this.previousCommitStageException = previousCommitStageException;
    this.performDriverTransactionCheck = performDriverTransactionCheck;
    // Must run before the evaluable is built, because the evaluable is made from the reference's
    // record. When the actor is found in the store, that record carries the actor JSON instead of
    // the data pointer.
    this.kafkaRecordReference = KafkaRecordReferenceImpl.of(consumerRecord, largeActorStore, consumerPosition);
    this.prePredicates = new HashSet<>();
    // The lambda ignores the marker it is given and captures the constructor's
    // previousCommitStageException.
    this.prePredicates.add((exceptionHandler, are, preparedActor, driverAccess, actorDbMarker) -> hasSideEffectsCheck(
        exceptionHandler, are, preparedActor, driverAccess, previousCommitStageException
        ));

    // When the flag is false, only the side-effect predicate is registered, so an existing marker
    // does not block the request here.
    if (performDriverTransactionCheck) {
      this.prePredicates
      .add((exceptionHandler, are, preparedActor, driverAccess, actorDbMarker) -> driverTransactionCheck(
          exceptionHandler, are, preparedActor, driverAccess, actorDbMarker, previousCommitStageException
          ));
    }
    // Any exception from the supplier or from buildWithUserUuid, unchecked ones included, is
    // wrapped into one checked initialization failure that names the record reference.
    try {
      this.actorRequestEvaluable = actorRequestEvaluableFactorySupplier.get()
          .buildWithUserUuid(kafkaRecordReference.getRecord());
    } catch (Exception e) {
      throw new ActorRequestEvaluableInitializationException(
          "Could not create actor request from kafka record: " + kafkaRecordReference, e);
    }
  }
  
  
  public KafkaQueuePendingActorRequest(ConsumerRecord<String, String> consumerRecord,
      boolean performDriverTransactionCheck, LargeActorStore largeActorStore, long consumerPosition,
      Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier)
          throws ActorRequestEvaluableInitializationException {
    // Passes the empty commit-stage exception constant in place of an earlier failure.
    this(consumerRecord, consumerPosition, performDriverTransactionCheck,
        AutoscaledProcessCommitStageException.EMPTY_COMMIT_STAGE_EXCEPTION,
        largeActorStore, actorRequestEvaluableFactorySupplier);
  }

  @Override
  public long getQueuedTime() {
    // Uses the reference's record; a copied record keeps the original record's timestamp.
    return this.kafkaRecordReference.getRecord().timestamp();
  }

  @Override
  public ActorRequestEvaluable getActorRequestEvaluable() {
    return this.actorRequestEvaluable;
  }

  @Override
  public Collection<InternalPrePredicate> getPrePredicates() {
    return ImmutableSet.copyOf(this.prePredicates);
  }

  @Override
  public Optional<KafkaRecordReference> getKafkaReference() {
    // Always present for requests read from Kafka.
    return Optional.of(kafkaRecordReference);
  }

  private boolean hasSideEffectsCheck(
      PreparedActorExceptionHandler exceptionHandler,
      ActorRequestEvaluable actorRequest,
      PreparedActor preparedActor,
      DriverAccess driverAccess,
      AutoscaledProcessCommitStageException previousCommitStageException) {

    boolean hasSideEffects = actorRequest.hasSideEffects();

    // A request without side effects passes at once, with no handler call and no logging.
    if (!hasSideEffects) {
      return true;
    }

    // Actor requests with potential side effects are rejected here.
    String errorMessage =
        "ERROR in processing WORK of actor [" + actorRequest.getRuntimeUuid() + "]: Unable to complete transaction due to potential side-effects";

    // Only adds the earlier cause when it concerns this same actor; otherwise the message stays
    // generic.
    if (previousCommitStageException.hasRuntimeUuid(actorRequest.getRuntimeUuid())) {
      errorMessage +=
          " Original cause: " + previousCommitStageException.getMessage();
    }

    IllegalStateException t = new IllegalStateException(errorMessage);

    // The handler is called first, then tracing, then the non-sensitive failure log, all with the
    // same exception instance.
    exceptionHandler.processException(preparedActor, t, actorRequest, driverAccess, false);

    EPExTracingUtils.logAndAddToTrace(LOG, t);

    PreparedActorNonSensitiveLogger.nsErrorPreparedActorFailure(
        PreparedActorFailureType.SIDE_EFFECT_CHECK, preparedActor, t);

    return false;
  }

  private boolean driverTransactionCheck(
      PreparedActorExceptionHandler exceptionHandler,
      ActorRequestEvaluable actorRequest,
      PreparedActor preparedActor,
      DriverAccess driverAccess,
      ActorDbMarker actorDbMarker,
      AutoscaledProcessCommitStageException previousCommitStageException) {

    boolean hasMarker = actorDbMarker.hasMarker(actorRequest);

    // No marker means the request has not been recorded in the database yet, so it may run.
    if (!hasMarker) {
      return true;
    }

    // We don't want to execute this actor request since we already have a marker in the db.
    String errorMessage =
        "ERROR in processing WORK of actor [" + actorRequest.getRuntimeUuid() + "]: Unable to complete transaction due to existing transaction marker.";

    // Same cause-appending rule as the side-effect check, keyed by the runtime UUID.
    if (previousCommitStageException.hasRuntimeUuid(actorRequest.getRuntimeUuid())) {
      errorMessage +=
          " Original cause: " + previousCommitStageException.getMessage();
    }

    IllegalStateException t = new IllegalStateException(errorMessage);

    exceptionHandler.processException(preparedActor, t, actorRequest, driverAccess, false);

    EPExTracingUtils.logAndAddToTrace(LOG, t);

    // MARKER_EXISTS separates this rejection from SIDE_EFFECT_CHECK in the non-sensitive log.
    PreparedActorNonSensitiveLogger.nsErrorPreparedActorFailure(
        PreparedActorFailureType.MARKER_EXISTS, preparedActor, t);

    return false;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "[" + kafkaRecordReference + "]";
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares. The evaluable and the predicates are left
    // out, so two requests built from equal records and settings are equal.
    return com.google.common.base.Objects.hashCode(
        kafkaRecordReference,
        performDriverTransactionCheck,
        previousCommitStageException);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    if (obj == this) {
      return true;
    }

    // Exact class comparison, so an instance of a subclass is never equal to an instance of this
    // class.
    if (obj.getClass() != this.getClass()) {
      return false;
    }

    KafkaQueuePendingActorRequest rhs = (KafkaQueuePendingActorRequest) obj;
    return new EqualsBuilder()
        .append(kafkaRecordReference, rhs.kafkaRecordReference)
        .append(performDriverTransactionCheck, rhs.performDriverTransactionCheck)
        .append(previousCommitStageException, rhs.previousCommitStageException)
        .isEquals();
  }
}
