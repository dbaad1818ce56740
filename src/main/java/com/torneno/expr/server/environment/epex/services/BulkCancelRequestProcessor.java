/*
 * Contract for handling a bulk cancel request and for suspending or resuming that handling.
 */
package com.torneno.expr.server.environment.epex.services;

public interface BulkCancelRequestProcessor {

    void processBulkCancelRequest(BulkAutoscaleCancelRequest cancelRequest);

    void suspendProcessingBulkCancellationRequests();

    void resumeProcessingBulkCancellationRequests();
}
