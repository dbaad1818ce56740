/*
 * Builds a PreparedActorHistoryEventHandler around a given ProcessMetadataStore, and can be
 * supplied as PreparedActorHistoryEventHandlerImpl::create.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.metadata.kafka.ProcessMetadataStore;

@FunctionalInterface
public interface PreparedActorHistoryEventHandlerFactory {

    PreparedActorHistoryEventHandler create(ProcessMetadataStore processMetadataStore);
}
