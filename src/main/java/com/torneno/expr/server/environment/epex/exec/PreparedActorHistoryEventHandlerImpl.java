/*
 * Emits history events for one process by handing each matching event to the ProcessMetadataStore.
 * It then records, in the process bindings, the set of bucket timestamps of the tracked events.
 * Events whose runtime UUID is null, empty or different from the given process UUID are skipped. A
 * failure on one event is logged without stopping the rest. The store is the only state and is
 * fixed at creation.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.ProcessBindingsAccess;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.metadata.kafka.ProcessMetadataStore;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PreparedActorHistoryEventHandlerImpl implements PreparedActorHistoryEventHandler {

    private final static Logger LOG = LoggerFactory.getLogger(PreparedActorHistoryEventHandlerImpl.class);

    private final ProcessMetadataStore processMetadataStore;

    public static PreparedActorHistoryEventHandlerImpl create(ProcessMetadataStore processMetadataStore){
        return new PreparedActorHistoryEventHandlerImpl(processMetadataStore);
    }

    private PreparedActorHistoryEventHandlerImpl(ProcessMetadataStore processMetadataStore) {
        this.processMetadataStore = processMetadataStore;
    }

    @Override public void emitHistoryEvents(
        List<EPExHistoryEvent> historyEvents,
        String processUuid,
        Integer partition,
        EPExBindings bindings
    ){
        // A null bindings, event list or process UUID makes the call a no-op. The partition may be
        // null and is passed through as is.
        if (bindings == null || historyEvents == null || processUuid == null) {
            return;
        }

        // A set, so events sharing a bucket are recorded once: three events in two buckets yield
        // two timestamps.
        Set<Instant> bucketTimestamps = new HashSet<>();
        ProcessBindingsAccess processBindingsAccess = bindings.getProcessBindingsAccess();
        for (EPExHistoryEvent historyEvent : historyEvents) {
            // Only events belonging to the given process are tracked.
            if (historyEvent == null
                || historyEvent.processRuntimeUuid() == null
                || historyEvent.processRuntimeUuid().isEmpty()
                || !historyEvent.processRuntimeUuid().equals(processUuid)
            ) {
                continue;
            }

            try {
                processMetadataStore.trackProcessMetadata(
                    historyEvent,
                    partition,
                    historyEvent.processRuntimeUuid(),
                    processBindingsAccess
                );

                // Only reached when tracking succeeded, so a failed event's bucket is not
                // recorded.
                Instant bucketTimestamp = historyEvent.bucketTimestamp();
                if (bucketTimestamp != null) {
                    bucketTimestamps.add(bucketTimestamp);
                }

                LOG.debug("Logging history event information: {}", historyEvent);
            } catch (Exception e) {
                LOG.error("Could not emit history event that occurred during evaluation of process with runtime UUID {}",
                    historyEvent.processRuntimeUuid(), e);
            }
        }
        // Skipped when no event was tracked or none had a bucket, so no empty set is written.
        if (!bucketTimestamps.isEmpty()) {
            processBindingsAccess.recordBucketsForHistoryEvents(processUuid, bucketTimestamps);
        }
    }
}
