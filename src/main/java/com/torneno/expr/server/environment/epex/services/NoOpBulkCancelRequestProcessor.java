package com.torneno.expr.server.environment.epex.services;

/**
 * Functions as a NO-OP implementation of {@link BulkCancelRequestProcessorImpl}
 */
public class NoOpBulkCancelRequestProcessor implements BulkCancelRequestProcessor {

  /**
   * The request is dropped: nothing is queued or cancelled.
   */
  @Override
  public void processBulkCancelRequest(BulkAutoscaleCancelRequest bulkCancelRequest) {
    // do nothing
  }

  @Override
  public void suspendProcessingBulkCancellationRequests() {
    // do nothing
  }

  @Override
  public void resumeProcessingBulkCancellationRequests() {
    // do nothing
  }
}
