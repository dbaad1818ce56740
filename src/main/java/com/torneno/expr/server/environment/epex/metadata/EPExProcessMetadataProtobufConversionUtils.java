/*
 * Turns a protobuf ProcessEvent into ProcessMetadata. An event with process info, a runtime UUID
 * and a timestamp becomes a history event. Any other event maps to the shared IgnoredMetadata
 * instance.
 */
package com.torneno.expr.server.environment.epex.metadata;

import com.torneno.epex.kafka.protobuf.proto.ProcessEvent;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.metadata.history.util.ProcessEventProtobufConversionUtils;

import java.util.Optional;

public final class EPExProcessMetadataProtobufConversionUtils {

    private EPExProcessMetadataProtobufConversionUtils() {}

    public static ProcessMetadata fromProtobufMessage(ProcessEvent processEvent) {
        if (processEvent.hasProcessInfo() && processEvent.hasTimestamp() && processEvent.getProcessInfo().hasRuntimeUuid()) {
            Optional<EPExHistoryEvent> maybeEvent = ProcessEventProtobufConversionUtils.toEPExHistoryEvent(processEvent);

            // The Optional is unwrapped directly, so conversion must yield a value once the three
            // checks pass; an empty result makes get() throw NoSuchElementException.
            return maybeEvent.get();
        } else {
            return IgnoredMetadata.INSTANCE;
        }
    }
}
