package com.torneno.expr.server.environment.epex.metrics;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.expr.Domain;
import com.torneno.expr.server.environment.epex.binding.EPExNodeBindingsUtil;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorResult;
import com.torneno.expr.server.environment.epex.exec.PreparedActor;
import com.torneno.expr.server.environment.epex.exec.ProcessResultInfo;
import com.torneno.expr.server.environment.epex.kafka.PendingActorRequest;

import java.util.Optional;

/**
 * Collects queue, overhead and processing times for one actor request and reports node start,
 * completion or failure. Call recordProcessing, close its result, then recordActorResult and
 * close.
 */
public final class NodeActorMetricRecorder implements MetricRecorder {

   private String parentActorDefinitionUuid;
   private final String incomingDefinitionUuid;
   private final String actorDefinitionUuid;
   private final String actorRuntimeUuid;
   private boolean hasParent;
   private EPExNodeBindingsUtil bindingsUtil;
   private boolean hasBindings;
   private final Stopwatch overheadStopwatch;
   private Stopwatch processingStopwatch;
   private long queueTimeMs;
   private long processingTimeMs;
   private final boolean isFirstActor;
   private ActorResult actorResult;

   // Returned by recordProcessing on its early exits, so that callers always receive an AutoCloseable
   // usable in a try-with-resources block even when there is no processing time to record.
   private static final AutoCloseable DO_NOTHING = () -> {
      // DO NOTHING
   };

   public static NodeActorMetricRecorder ofActor(ActorRequestEvaluable actorRequestEvaluable,
         PendingActorRequest pendingActorRequest) {
      return new NodeActorMetricRecorder(actorRequestEvaluable, pendingActorRequest);
   }

   private NodeActorMetricRecorder(ActorRequestEvaluable actorRequestEvaluable, PendingActorRequest pendingActorRequest) {
      // Queue time is fixed when the recorder is built: from the request's queued time until now.
      queueTimeMs = System.currentTimeMillis() - pendingActorRequest.getQueuedTime();
      overheadStopwatch = new Stopwatch();
      actorDefinitionUuid = actorRequestEvaluable.getActorDefinitionUuid();
      incomingDefinitionUuid = actorRequestEvaluable.getIncomingDefinition();
      actorRuntimeUuid = actorRequestEvaluable.getRuntimeUuid();
      hasBindings = false;
      hasParent = false;
      actorResult = null;
      Domain domain = actorRequestEvaluable.getDomain();
      if (Domain.ACTOR.equals(domain)) {
         // A negative continue-at position marks the first actor of an ACTOR-domain node; ACTION
         // and PROCESS actors never count as first.
         isFirstActor = actorRequestEvaluable.getContinueAt() < 0;
      } else if (Domain.ACTION.equals(domain)) {
         isFirstActor = false;
      } else if (Domain.PROCESS.equals(domain)) {
         isFirstActor = false;
      } else {
         // Any other domain fails construction, so no recorder exists for it.
         throw new IllegalArgumentException("Unexpected domain [" + domain + "]  for actor.");
      }
   }

   public AutoCloseable recordProcessing(PreparedActor preparedActor) {
      // These flags steer processActorResult; if this method is never called, both stay false and
      // only the failure without timings can be reported.
      this.hasBindings = preparedActor.getBindings() != null;

      if (!hasBindings) {
         return DO_NOTHING; // Without bindings only the queue and overhead time are kept.
      }

      Optional<String> parentDefinitionUuidOpt = preparedActor.getParentDefinitionUuid();
      hasParent = parentDefinitionUuidOpt.isPresent();

      if (!hasParent) {
         return DO_NOTHING; // Without a parent only the queue and overhead time are kept.
      }

      parentActorDefinitionUuid = parentDefinitionUuidOpt.get();

      if (isFirstActor) {
         // Only the first actor of a process records the start of the process node.
         NodeExecutionMetricsCollector.METRICS_COLLECTOR.recordProcessNodeStart();
      }

      // After the early exits, start building the rest of the metric data.
      processingStopwatch = new Stopwatch();

      // Close this before close(): bindingsUtil is set only here, and successful results that are
      // not both first and final need it.
      return () -> {
         processingTimeMs = processingStopwatch.measureMillis();
         bindingsUtil = EPExNodeBindingsUtil.of(preparedActor.getBindings());
      };
   }

   public void recordActorResult(ActorResult actorResult) {
      this.actorResult = actorResult;
   }

   @Override
   public void close() {
      // Without a recorded result nothing is reported, not even a failure.
      if (actorResult == null) {
         return;
      }
      processActorResult(actorResult);
   }

   private void assertProcessingRecorded() throws IllegalStateException{
      if (processingStopwatch == null) {
         throw new IllegalStateException("Processing not recorded!");
      }
   }

   public void processActorResult(ActorResult actorResult) {

      boolean successResult = actorResult.isSuccess();

      // Taken only when recordProcessing found both bindings and a parent and set the member variables.
      if (hasBindings && hasParent) {
         assertProcessingRecorded();

         if (!successResult) {
            // The actor result failed for a node with a parent process: record a failure metric.
            NodeExecutionMetricsCollector.METRICS_COLLECTOR.recordNodeFailure(parentActorDefinitionUuid, actorDefinitionUuid, queueTimeMs,  overheadStopwatch.measureMillis() - processingTimeMs, processingTimeMs);
            return;
         }

         boolean isFinalActor;
         // An actor that requires a continuation is never final; otherwise an unknown final element counts as final.
         if (actorResult.isContinuationRequired()) {
            isFinalActor = false;
         } else {
            isFinalActor = actorResult.isFinalElement().orElse(true);
         }

         // Process the various logical flow possibilities to determine the metrics to record.
         if (isFirstActor && isFinalActor) {
            // The first actor is also the final one, so the node is recorded directly.
            NodeExecutionMetricsCollector.METRICS_COLLECTOR.recordNodeComplete(parentActorDefinitionUuid, actorDefinitionUuid, queueTimeMs, overheadStopwatch.measureMillis() - processingTimeMs, processingTimeMs);
         } else if (!isFinalActor) {
            // if it's not the final actor, then set the processing time and queue time, but don't remove from the
            // map. Just note that there is another child whose results still need to be aggregated, so in the end
            // we can pull a sum of the results across the multiple children
            bindingsUtil.setNodeActorCompleted(actorRuntimeUuid, queueTimeMs, overheadStopwatch, processingTimeMs);
         } else {
            // If we've gotten a successful result and it is the final actor, we'll want to remove it from the map
            // and submit the recorded metrics. We need to aggregate and sum the results from all the children,
            // and then report, and remove the node from the map
            NodeMetricData nodeMetricData = bindingsUtil.setNodeCompleted(actorRuntimeUuid);

            // Retrieve the aggregated values from the bindings data and allow all children to compute their values
            // that need to be added up and then add the bindings values on at the very end
            queueTimeMs += nodeMetricData.getQueueTime();
            // Read before processingTimeMs gains the children's time, so only this actor's own
            // processing is subtracted from its elapsed time.
            long overheadTimeMs = nodeMetricData.getOverheadTime() + (overheadStopwatch.measureMillis() - processingTimeMs);
            // queueTimeMs and processingTimeMs are overwritten with node-wide sums, so this branch
            // must run at most once per recorder.
            processingTimeMs += nodeMetricData.getProcessingTime();

            // Send off the metric to the collector so that it can be recorded as an event in
            // Prometheus
            NodeExecutionMetricsCollector.METRICS_COLLECTOR.recordNodeComplete(parentActorDefinitionUuid, actorDefinitionUuid, queueTimeMs, overheadTimeMs, processingTimeMs);
         }
      } else if (!successResult) {
         // The actor failed without bindings or without a parent process.
         String processModelUuid = actorResult.getProcessResultInfo().map(ProcessResultInfo::parentActorDefinitionUuid).orElse("");
         String nodeUuid = actorDefinitionUuid;
         // The first actor uses its own actor definition UUID; later actors use the incoming definition UUID when there is one.
         if (!isFirstActor && incomingDefinitionUuid != null) {
            nodeUuid = incomingDefinitionUuid;
         }

         // This overload carries no timings, since no processing stopwatch was started on this
         // path.
         NodeExecutionMetricsCollector.METRICS_COLLECTOR.recordNodeFailure(processModelUuid, nodeUuid);
      }
      // Nothing is recorded on success without bindings or without a parent.
   }
}
