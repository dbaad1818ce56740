/*
 * Holds the span name strings used in tracing, grouped by transaction and producer lifecycle,
 * actor-request processing, driver work, database persistence and error digests. The string values
 * are the names that appear in traces, so changing a value changes what is recorded. Renaming a
 * constant affects only the code that refers to it.
 */
package com.torneno.expr.server.environment.epex.tracing;

/**
 * Shared constants for EPEx trace names.
 */
public final class EPExTraceNames {

  // Process related
  public static final String KAFKA_BEGIN_TRANSACTION_TRACE_NAME = "epexKafkaBeginTransaction";
  /**
   * Begin, abort and commit each have their own name, and the commit result has a separate name so
   * the commit call and its outcome can be told apart.
   */
  public static final String KAFKA_ABORT_TRANSACTION_TRACE_NAME = "epexKafkaAbortTransaction";
  public static final String KAFKA_COMMIT_TRANSACTION_TRACE_NAME = "epexKafkaCommitTransaction";
  public static final String KAFKA_COMMIT_TRANSACTION_RESULT_TRACE_NAME = "epexKafkaCommitTransactionResult";
  public static final String KAFKA_PRODUCER_INITTXNS_TRACE_NAME = "epexKafkaProducerInitTxns";
  public static final String KAFKA_PRODUCER_CLOSED_TRACE_NAME = "epexKafkaProducerClosed";
  public static final String KAFKA_SEND_TRACE_NAME = "epexKafkaSend";
  public static final String KAFKA_METADATA_SEND_TRACE_NAME = "epexKafkaMetadataSend";
  public static final String KAFKA_OFFSETS_TRACE_NAME = "epexKafkaOffset";
  public static final String YIELD_TRANSACTION_TRACE_NAME = "epexYieldTransaction";
  public static final String FULL_TRANSACTION_TRACE_NAME = "epexFullTransaction";
  public static final String PROCESS_TRACE_NAME = "epexProcess";
  /**
   * In-memory and transaction-log actor requests get separate names so the two processing paths
   * show apart in traces.
   */
  public static final String PROCESS_IN_MEMORY_ACTOR_REQUEST_TRACE_NAME = "epexProcessInMemoryActorRequest";
  public static final String PROCESS_KAFKA_ACTOR_REQUEST_TRACE_NAME = "epexProcessKafkaActorRequest";
  public static final String PROCESS_ACTORS_TRACE_NAME = "processActors";
  /**
   * Metadata serialization and deserialization are named separately.
   */
  public static final String METADATA_SERIALIZE_TRACE_NAME = "processMetadataSerialization";
  public static final String METADATA_DESERIALIZE_TRACE_NAME = "processMetadataDeserialization";
  public static final String AGGREGATION_DESERIALIZATION_TRACE_NAME = "processAggregationDeserialization";
  public static final String POLL_SIDE_EFFECT_LOG_TRACE_NAME = "epexPollSideEffectLog";

  // ActorRequest related
  public static final String PROCESS_ACTOR_REQUEST_TRACE_NAME = "processActorRequest";
  public static final String EVALUATE_ACTOR_SCRIPT = "evaluateActorScript";
  /**
   * This value starts with an uppercase letter, unlike its neighbours, so case-sensitive searches
   * must match it exactly.
   */
  public static final String INITIATE_K_SUBPROCESS = "InitiateKSubprocess";
  public static final String PROCESS_K_SUBPROCESS_CONTINUATION = "processKContinuation";
  public static final String PROCESS_ACTOR_RESULTS_TRACE_NAME = "processActorResults";
  public static final String THREAD_POOL_SHUTDOWN_TRACE_NAME = "epexThreadPoolShutdown";

  // Driver related
  public static final String DRIVER_COMMIT_TRACE_NAME = "driverCommit";
  /**
   * Driver commit and actor preparation have distinct names within the driver group.
   */
  public static final String PREPARE_ACTOR_TRACE_NAME = "prepareActor";

  // DB related
  public static final String PERSIST_AGGREGATION_TRACE_NAME = "epexPersistAggregation";

  // Error Digest related
  public static final String PERSIST_ERROR_DIGEST = "epexPersistErrorDigest";


  /**
   * Prevent Instantiation
   */
  private EPExTraceNames() {
  }

}
