package com.torneno.expr.server.environment.epex.metrics;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.expr.server.environment.epex.exec.ActorResult;

import java.util.function.BiConsumer;

/** Records the processing of an actor request when closed: its time and its result's outcome. */
public final class ActorMetricRecorder implements MetricRecorder {
  private final Stopwatch stopwatch = new Stopwatch();
  private final long queueTimeMs;
  private final BiConsumer<ActorMetricRecorder, Boolean> recording;
  /**
   * Boxed so that null marks a request that never got a result. A later recordActorResult
   * overwrites an earlier one.
   */
  private Boolean success;

  ActorMetricRecorder(long queueTimeMs, BiConsumer<ActorMetricRecorder, Boolean> recording) {
    this.queueTimeMs = queueTimeMs;
    this.recording = recording;
  }

  public void recordActorResult(ActorResult actorResult) {
    success = actorResult.isSuccess();
  }

  long getQueueTimeMs() {
    return queueTimeMs;
  }

  long getProcessingTimeMs() {
    return stopwatch.measureMillis();
  }

  /** Records the request; one that ended without a result (it could not be prepared) counts as not succeeded. */
  @Override
  public void close() {
    // Each call to close records again; calling it twice counts the request twice.
    recording.accept(this, success);
  }
}
