package com.torneno.expr.server.environment.epex.aggregation.kafka;

import com.torneno.common.monitoring.AggregatedDataCollector;
import com.torneno.common.monitoring.AutoscaledNodeExecutionLoggingData;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.expr.server.environment.epex.email.DigestEmailData;
import com.torneno.expr.server.environment.epex.email.DigestEmailDataStore;
import com.torneno.expr.server.environment.epex.email.EmailService;
import com.torneno.expr.server.environment.epex.metrics.ProcessAggregationMetricsCollector;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsSearchService;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.time.Instant;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Handles the EPEx Process History aggregation messages consumed from Kafka.
 */
public class EPExHistoryAggregationKafkaConsumerProcessorImpl implements EPExHistoryAggregationKafkaConsumerProcessor {

    private static final Logger LOG = Logger.getLogger(EPExHistoryAggregationKafkaConsumerProcessorImpl.class);

    private final ProcessHistoryAggregationsSearchService processHistoryAggregationsSearchService;
    private final FeatureToggleConfiguration featureToggleConfiguration;
    private final SafeTracer tracer;
    private final DigestEmailDataStore digestEmailDataStore;
    private final EmailService emailService;
    private final AggregatedDataCollector aggregatedDataCollector;

    public EPExHistoryAggregationKafkaConsumerProcessorImpl(
            FeatureToggleConfiguration featureToggleConfiguration,
            ProcessHistoryAggregationsSearchService processHistoryAggregationsSearchService,
            SafeTracer tracer, DigestEmailDataStore digestEmailDataStore, EmailService emailService,
            AggregatedDataCollector aggregatedDataCollector) {
        this.featureToggleConfiguration = featureToggleConfiguration;
        this.processHistoryAggregationsSearchService = processHistoryAggregationsSearchService;
        this.tracer = tracer;
        this.digestEmailDataStore = digestEmailDataStore;
        this.emailService = emailService;
        this.aggregatedDataCollector = aggregatedDataCollector;
    }

    @Override
    public boolean doesTopicNeedReprocessing() {
        // Reprocessing is needed only when the search service holds no aggregations at all.
        return !processHistoryAggregationsSearchService.doesSearchServiceContainAggregations();
    }

    @Override
    public int handleRequiredTasks(List<ProcessHistoryAggregation> aggregationMessages, Instant evalTime) {
        // When aggregation and search are disabled, every message is reported as handled, so the
        // runnable commits past the whole batch instead of replaying it.
        if (!featureToggleConfiguration.isEPExAggregationAndSearchEnabled()) {
            return aggregationMessages.size();
        }

        int numberOfMessagesSuccessfullyHandled = 0;
        // The returned count is the length of the handled prefix: it stops at the first failure,
        // and the runnable commits up to that point. Null and empty messages count as handled
        // without being persisted.
        for (ProcessHistoryAggregation aggregationMessage : aggregationMessages) {
            // Only process the aggregation payload if it isn't empty.
            if (aggregationMessage != null && !aggregationMessage.isEmpty()) {
                try (CloseableSpan span = tracer.createCloseableSpan("epexPersistAggregation")) {
                    processAggregationsForCounts(aggregationMessage);
                } catch (Exception e) {
                    EPExTracingUtils.logAndAddToTrace(LOG,
                            "An error occurred persisting an aggregation to elasticsearch", e);
                    // Stop at the first failure; the remaining messages are left unhandled.
                    return numberOfMessagesSuccessfullyHandled;
                }
            }
            numberOfMessagesSuccessfullyHandled++;
        }
        return numberOfMessagesSuccessfullyHandled;
    }

    @Override
    public void handleBestEffortTasks(List<ProcessHistoryAggregation> aggregationMessages, Instant evalTime) {
        // Failures here never affect the committed offset. Each message's error is logged, and the
        // loop moves on to the next message.
        if (!featureToggleConfiguration.isEPExEmailAlertingEnabled()) {
            return;
        }
        //This persists error digests
        //If a call fails we will log and swallow that error.
        for (ProcessHistoryAggregation aggregationMessage : aggregationMessages) {
            // Both tasks share one try, so if the digest upsert throws, the node-execution data
            // for that message is not recorded.
            try (CloseableSpan span = tracer.createCloseableSpan("epexPersistErrorDigest")) {
                processAggregationsForErrorEmails(aggregationMessage, evalTime);
                processAggregationsForNodeExecutions(aggregationMessage);
            } catch (Exception e) {
                EPExTracingUtils.logAndAddToTrace(LOG,
                        "An error occurred persisting an error from an aggregation message",
                        e);
            }
        }
    }

    @Override
    public void performPerPollTasks(Instant evalTime) {
        // This runs on every poll, including empty ones, so deferred digests become due as time
        // passes even when no new messages arrive.
        if (featureToggleConfiguration.isEPExEmailAlertingEnabled()) {
            sendDigestsPerPoll(evalTime);
        }
    }

    /**
     * Will count and write the number of events that have occurred in the time bucket to the datastore
     *
     * @param aggregationMessage the incoming aggregation message
     */
    private void processAggregationsForCounts(ProcessHistoryAggregation aggregationMessage) {
        Stopwatch stopwatch = new Stopwatch();
        // This is a read-merge-write: the document for this model and time bucket is read, merged
        // with the new event and written back whole.
        ProcessHistoryAggregationsDocument existingAggregations = processHistoryAggregationsSearchService
                .getAggregationsDocumentByModelAndBucket(aggregationMessage.getProcessModelUuid(),
                        aggregationMessage.getTimeBucket());

        ProcessHistoryAggregationsDocument aggregationDocumentForUpsert = ProcessHistoryAggregationsDocument
                .getUpdatedAggregationsWithNewEvent(existingAggregations, aggregationMessage);

        processHistoryAggregationsSearchService.upsertAggregationsDocument(aggregationDocumentForUpsert);
        // The recorded latency covers the read, the merge and the upsert.
        ProcessAggregationMetricsCollector.METRICS_COLLECTOR.recordPersistAggregationLatency(stopwatch);
    }

    /**
     * Will upsert the digest email data for an incoming aggregation message with errored process instances
     *
     * @param aggregationMessage the incoming aggregation message
     * @param evalTime           the evaluation time of the current poll
     */
    private void processAggregationsForErrorEmails(ProcessHistoryAggregation aggregationMessage, Instant evalTime) {
        // Only messages with at least one errored instance feed a digest; zero or negative counts
        // are skipped.
        if (aggregationMessage.getErroredProcessInstances() < 1) {
            return;
        }
        digestEmailDataStore.upsertDigestEmailData(aggregationMessage, evalTime);
    }

    private void processAggregationsForNodeExecutions(ProcessHistoryAggregation aggregationMessage) {
        AutoscaledNodeExecutionLoggingData nodeExecutionLoggingData = new AutoscaledNodeExecutionLoggingData(aggregationMessage.getNodesStartedCount());
        aggregatedDataCollector.recordData(nodeExecutionLoggingData);
    }

    /**
     * Will pop all ready to be sent digests off digestEmailDataStore and send emails with the information filled out, will also report metrics
     * <p>
     * Caught but ignored errors: - If sending the email fails the error is logged
     *
     * @param evalTime used to filter out all alerts that are not ready to be sent yet
     */
    private void sendDigestsPerPoll(Instant evalTime) {
        // Drains every digest that is not deferred past evalTime; the loop ends when the store
        // returns null.
        for (DigestEmailData digestEmailData = digestEmailDataStore.removeFirstNonDeferred(evalTime);
             digestEmailData != null;
             digestEmailData = digestEmailDataStore.removeFirstNonDeferred(evalTime)) {
            // Digests with no errors are still removed from the store but produce no email.
            if (digestEmailData.getTotalErrorCount() > 0) {
                try {
                    emailService.sendProcessModelErrorReportEmail(digestEmailData);
                } catch (Exception exception) {
                    LOG.error(String
                            .format("Unable to send EPEx error email for Process Model %s with %d total error(s) across %d distinct error(s): %s",
                                    digestEmailData.getProcessModelUuid(),
                                    digestEmailData.getTotalErrorCount(),
                                    digestEmailData.getDistinctSampleErrorCount(),
                                    exception.getMessage()), exception);
                }
            }
        }
        // Metrics are reported after draining, even when nothing was sent.
        digestEmailDataStore.reportMetrics();
    }
}
