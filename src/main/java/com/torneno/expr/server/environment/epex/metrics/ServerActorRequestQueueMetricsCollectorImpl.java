/*
 * Collects Prometheus metrics for actor requests as the pollers read them and the workers run
 * them. Preparation and processing are timed by recorders that a caller opens at the start and
 * closes at the end. Both feed one actor-time histogram, under the preparation, queue and
 * processing phase labels. Failures around running actors share one counter keyed by kind.
 * Separate counters cover discarded actors, yield attempts and yielded records.
 */
package com.torneno.expr.server.environment.epex.metrics;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.expr.server.environment.epex.kafka.PendingActorRequest;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/** Metrics of the actor requests that the queue pollers read and the workers run. */
public final class ServerActorRequestQueueMetricsCollectorImpl extends ActorExecutorMetricsCollector {
  private static final double[] DURATION_BUCKETS = {.01, .05, .1, .5, 1, 5, 10, 60};

  public static final ServerActorRequestQueueMetricsCollectorImpl METRICS_COLLECTOR = new ServerActorRequestQueueMetricsCollectorImpl();

  private final Counter actorPreparationFailures = buildCounter("actor_preparation_failures",
      "Actor requests read from a queue that could not be prepared");
  private final Counter actorPreparations = buildCounter("actor_preparations_total", "Actor requests prepared to run");
  private final Counter actorsProcessed = buildCounter("actors_processed_total", "Actor requests processed, by outcome",
      "outcome");
  private final Histogram actorTimes = buildHistogram("actor_time_seconds",
      "Queue and processing time of actor requests (seconds)", DURATION_BUCKETS, "phase");
  private final Counter failures = buildCounter("actor_failures_total", "Failures around running actors, by kind", "kind");
  private final Counter discardedActors = buildCounter("discarded_actors_total", "Actors of stopped processes not run");
  private final Histogram bulkCancelPredicateDuration = buildHistogram("bulk_cancel_predicate_seconds",
      "Time to match an actor's process against bulk cancellations (seconds)", DURATION_BUCKETS);
  private final Counter yieldAttempts = buildCounter("yield_attempts_total", "Times a worker yielded");
  private final Counter actorsYielded = buildCounter("actors_yielded_total", "Records sent to Kafka by yields");

  private ServerActorRequestQueueMetricsCollectorImpl() {
    super("actor_request_queue");
  }

  public void recordActorPreparationFailure() {
    actorPreparationFailures.inc();
  }

  /** Records, when closed, that an actor request was prepared, and how long it took. */
  public MetricRecorder recordActorPreparation() {
    // The stopwatch starts when the recorder is made, so the measured span runs from this call
    // until close. The preparation count is also added only on close, so a recorder that is never
    // closed records nothing.
    Stopwatch stopwatch = new Stopwatch();
    return () -> {
      actorPreparations.inc();
      actorTimes.labels("preparation").observe(millisToSeconds(stopwatch.measureMillis()));
    };
  }

  /** Records the request's queue time now, and its processing time and outcome when the recorder closes. */
  public ActorMetricRecorder recordActorProcessing(PendingActorRequest pendingActorRequest) {
    // Queue time is fixed here, before processing, and clamped at zero. For example, a queued time
    // 200 ms later than this host's clock gives 0 rather than -200.
    long queueTimeMs = Math.max(0, System.currentTimeMillis() - pendingActorRequest.getQueuedTime());
    return new ActorMetricRecorder(queueTimeMs, (recorder, success) -> {
      actorTimes.labels("queue").observe(millisToSeconds(recorder.getQueueTimeMs()));
      actorTimes.labels("processing").observe(millisToSeconds(recorder.getProcessingTimeMs()));
      // A null outcome counts as unprocessed, true as success and false as failure. The queue and
      // processing times are observed in all three cases.
      actorsProcessed.labels(success == null ? "unprocessed" : success ? "success" : "failure").inc();
    });
  }

  public void recordActorProcessingFailure() {
    failures.labels("processing").inc();
  }

  public void recordActorError() {
    failures.labels("error").inc();
  }

  public void recordIdempotenceFailure() {
    failures.labels("idempotence").inc();
  }

  public void recordTimeoutActor() {
    failures.labels("timeout").inc();
  }

  public void recordActorKafkaFailure() {
    failures.labels("kafka").inc();
  }

  public void recordActorDatastoreFailure() {
    failures.labels("datastore").inc();
  }

  public void recordDiscardedActor() {
    discardedActors.inc();
  }

  public void recordBulkCancelPredicateDuration(long startTimeMs, long endTimeMs) {
    // Observes the difference of two millisecond stamps before converting it to seconds. For
    // example, start 1000 and end 1250 give 250 ms.
    bulkCancelPredicateDuration.observe(millisToSeconds(endTimeMs - startTimeMs));
  }

  public void recordYieldAttempt() {
    yieldAttempts.inc();
  }

  public void recordNumActorsYielded(long count) {
    // Adds the whole count in one increment. A negative count makes the Prometheus counter throw.
    actorsYielded.inc(count);
  }
}
