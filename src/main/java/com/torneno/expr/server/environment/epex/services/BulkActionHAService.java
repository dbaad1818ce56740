/*
 * Defines queries for enabled and primary state, queuing of cancel requests, and registering a
 * primary-node callback.
 */
package com.torneno.expr.server.environment.epex.services;

public interface BulkActionHAService {
    boolean isEnabled();
    boolean isPrimary();
    boolean isEnabledAndPrimary();
    void enqueueCancelRequest(BulkAutoscaleCancelRequest cancelRequest);
    void registerPrimaryNodeCallBack(BulkActionPrimaryCallBack bulkActionPrimaryCallBack);
}
