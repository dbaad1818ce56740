/*
 * Runs one background worker that takes bulk cancel requests from the blocking queue and passes
 * each to the processor. The worker starts only when both EPEx feature toggles are on.
 * performBulkCancel sends a request to Redis through the HA service when this node is not primary,
 * and otherwise offers it locally. As the primary callback, it restarts the worker and replays
 * every known bulk signal when the node gains primary. When the node loses primary, it stops the
 * worker and suspends the processor.
 */
package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.binding.UserUuidTransformationHelper;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

public class BulkAutoscaleActionService implements BulkActionPrimaryCallBack {
    private static final Logger   LOG = Logger.getLogger(BulkAutoscaleActionService.class);
    private final BulkCancelRequestProcessor cancelRequestProcessor;
    private final BlockingQueue<BulkAutoscaleCancelRequest> cancelRequests;
    private ExecutorService bulkActionExecutor;
    private final BulkActionHAService bulkActionHAService;
    private final ControlSignalManager controlSignalManager;
    private final UserUuidTransformationHelper userUuidTransformationHelper;
    /**
     * Volatile because the callbacks write it on the election thread while the worker loop reads
     * it.
     */
    private volatile boolean isRunning = true;

    public BulkAutoscaleActionService(
            FeatureToggleConfiguration featureToggleConfiguration,
            BulkCancelRequestProcessor cancelRequestProcessor,
            BulkActionHAService bulkActionHAService,
            ControlSignalManager controlSignalManager,
            UserUuidTransformationHelper userUuidTransformationHelper,
            BlockingQueue<BulkAutoscaleCancelRequest> cancelRequests,
            ThreadFactory threadFactory) {
        this.cancelRequestProcessor = cancelRequestProcessor;
        // A single thread means requests are processed one after another, in queue order.
        this.bulkActionExecutor = Executors.newSingleThreadExecutor(threadFactory);
        this.cancelRequests = cancelRequests;
        this.userUuidTransformationHelper = userUuidTransformationHelper;
        this.bulkActionHAService = bulkActionHAService;
        this.controlSignalManager = controlSignalManager;

        // Both toggles must be true; if not, the executor is shut down at once and the callback is
        // never registered, so this node ignores primary changes.
        startActionExecutor(featureToggleConfiguration.isEPExBulkCancellationEnabled() && featureToggleConfiguration.isEPExRuntimeEnabled());
    }

    private void startActionExecutor(boolean isEPExBulkCancellationEnabled) {
        if (!isEPExBulkCancellationEnabled) {
            shutdownExecutor();
            return;
        }

        bulkActionExecutor.submit(() -> {
            // Registers the callback on the worker thread just before the loop starts.
            bulkActionHAService.registerPrimaryNodeCallBack(this);
            execute();
        });
    }

    @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    public void performBulkCancel(BulkAutoscaleCancelRequest bulkCancelRequest) {
        // Because isEnabled is always true in the shown implementation, a non-primary node always
        // enqueues remotely, and only the primary offers locally.
        if (!bulkActionHAService.isEnabledAndPrimary() && bulkActionHAService.isEnabled()) {
            bulkActionHAService.enqueueCancelRequest(bulkCancelRequest);
        } else {
            cancelRequests.offer(bulkCancelRequest);
        }
    }

    // processes queued cancel requests one at a time while running
    private void execute() {
        while (isRunning) {
            try {
                // take blocks until a request arrives; shutdownNow interrupts it and ends the
                // loop.
                BulkAutoscaleCancelRequest cancelRequest = cancelRequests.take();
                cancelRequestProcessor.processBulkCancelRequest(cancelRequest);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                LOG.error("Exception processing bulk action request", e);
            }
        }
    }

    private void shutdownExecutor() {
        // The flag is cleared before the interrupt, so a worker that is busy processing stops at
        // its next loop check.
        isRunning = false;
        bulkActionExecutor.shutdownNow();
    }

    @Override
    @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    public void onPrimaryEstablished() {
        // Processing resumes before the replay, so replayed requests are handled rather than held.
        isRunning = true;
        cancelRequestProcessor.resumeProcessingBulkCancellationRequests();
        // The executor is replaced only after a shutdown; the new one uses the default thread
        // factory.
        if (bulkActionExecutor.isShutdown()) {
            bulkActionExecutor = Executors.newSingleThreadExecutor();
            bulkActionExecutor.submit(this::execute);
        }
        // Every bulk signal is rebuilt into a request and offered oldest first by requestTime, so
        // work known before this node became primary is picked up.
        Set<ControlSignal> bulkSignals = controlSignalManager.getAllBulkSignals();
        List<BulkAutoscaleCancelRequest> requestsToHandle = bulkSignals.stream()
                .map(signal -> CancelAutoscaleProcessUtils.getBulkCancelRequestFromFilter(signal, userUuidTransformationHelper))
                .filter(Optional::isPresent).map(Optional::get)
                .sorted(Comparator.comparing(request -> request.controlFilter().requestTime()))
                .toList();
        requestsToHandle.forEach(cancelRequests::offer);
    }

    @Override
    public void onPrimaryRelinquished() {
        // The worker stops before the processor is suspended.
        shutdownExecutor();
        cancelRequestProcessor.suspendProcessingBulkCancellationRequests();
    }
}
