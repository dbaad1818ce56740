package com.torneno.expr.server.environment.epex.email;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.expr.server.environment.epex.aggregation.kafka.ProcessHistoryAggregation;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Holds and manages pending and in-progress email digests in-memory.
 * Note that these data structures are not synchronized here and must only be referenced synchronously.
 */
public class InMemoryDigestEmailDataStore implements DigestEmailDataStore {

  private static final ProductMetricsRecorder recorder = ProductMetricsAggregatedDataCollector.getCollector();
  private static final String PRODUCT_METRIC_ALERT_SUPPRESSION_TRIGGERED = "epex.errorEmail.alertSuppressionTriggered";
  private final Supplier<Duration> deferModeWindow; // The window in which to aggregate messages when in deferMode
  private final IntSupplier deferModeThresholdCount; // Error count within a window above which a model stays in deferMode
  private final LinkedHashMap<String, DigestEmailData> digestMap; // Map of model uuid to email data, to be sent to users. Ordered by insertion.
  /**
   * Sums errored process instances per model uuid over the normal-mode window, to decide when a
   * model enters defer mode.
   */
  private final TimeThresholdSummationQueue<String, ProcessHistoryAggregation> nonDeferredSummationQueue;
  private final EPExEmailDigestMetricsReporter metricsReporter;

  public InMemoryDigestEmailDataStore() {
    this(EPExEmailDigestMetricsReporter.INSTANCE);
  }

  InMemoryDigestEmailDataStore(EPExEmailDigestMetricsReporter metricsReporter) {
    this.metricsReporter = metricsReporter;
    EmailServiceConfiguration config = ConfigurationFactory.getConfiguration(EmailServiceConfiguration.class);
    // Configuration is read on each call, not captured once at construction.
    Supplier<Duration> normalModeWindow = () -> Duration.ofMinutes(config.getNormalModeWindowMinutes());
    IntSupplier normalModeThresholdCountInclusive = config::getNormalModeThresholdCountInclusive;
    // Insertion order decides which digest removeFirstNonDeferred returns first. A re-put after
    // removal moves the model to the end.
    digestMap = new LinkedHashMap<>();
    nonDeferredSummationQueue = new TimeThresholdSummationQueue<>(
        normalModeWindow, normalModeThresholdCountInclusive, ProcessHistoryAggregation::getProcessModelUuid, ProcessHistoryAggregation::getErroredProcessInstances);
    deferModeWindow = () -> Duration.ofMinutes(config.getDeferModeWindowMinutes());
    deferModeThresholdCount = config::getDeferModeThresholdCount;
  }

  @Override
  public void upsertDigestEmailData(ProcessHistoryAggregation aggregationMessage, Instant evalTime) {
    String processModelUuid = aggregationMessage.getProcessModelUuid();
    DigestEmailData digestEmailData = digestMap.get(processModelUuid);
    if (digestEmailData == null) {
      digestEmailData = new DigestEmailData(aggregationMessage);
      digestMap.put(processModelUuid, digestEmailData);
    } else {
      digestEmailData.updateDigestDataWithNewAggregation(aggregationMessage);
    }
    // Checked after the update, so a model already deferred is not fed into the normal-mode sum.
    if (!digestEmailData.isInDeferMode()) {
      //Aggregation messages for entries in deferMode are handled by DigestEmailData#updateDigestDataWithNewAggregation.
      nonDeferredSummationQueue.add(aggregationMessage, evalTime);
    }
  }

  @Override
  public DigestEmailData removeFirstNonDeferred(Instant evalTime) {
    Iterator<DigestEmailData> digestMapIterator = digestMap.values().iterator();

    while (digestMapIterator.hasNext()) {
      DigestEmailData currentDigest = digestMapIterator.next();
      String processModelUuid = currentDigest.getProcessModelUuid();
      if (!currentDigest.isInDeferMode()) {
        // If not in deferMode - send the errors and check if we should enter deferMode
        digestMapIterator.remove();
        // The sent digest is returned in either case. When over the threshold, an empty deferred
        // digest takes its place.
        if (nonDeferredSummationQueue.isOverThreshold(processModelUuid, evalTime)) {
          currentDigest.startDeferMode(evalTime);
          recorder.recordProductMetric(PRODUCT_METRIC_ALERT_SUPPRESSION_TRIGGERED);
          digestMap.put(processModelUuid, createNextDeferredDigest(currentDigest, evalTime));
        }
        return currentDigest;
      }

      // If in deferMode - when deferMode window expires, send errors and stay in deferMode if errors still above threshold
      if (!evalTime.isBefore(currentDigest.getIntendedDeferFrom().plus(deferModeWindow.get()))) {
        digestMapIterator.remove();
        currentDigest.setActualDeferUntil(evalTime);
        // Only a count strictly above the threshold keeps the model deferred. Otherwise the next
        // upsert starts a fresh non-deferred digest.
        if (currentDigest.getTotalErrorCount() > deferModeThresholdCount.getAsInt()) {
           digestMap.put(processModelUuid, createNextDeferredDigest(currentDigest, evalTime));
        }
        return currentDigest;
      }
    }
    // Null means no digest is due at this evalTime.
    return null;
  }

  private DigestEmailData createNextDeferredDigest(
      DigestEmailData currentDigest, Instant evalTime) {
    var nextDigest = new DigestEmailData(currentDigest.getProcessModelUuid());
    nextDigest.setActualDeferFromExclusive(evalTime);
    // At the start of deferMode the next window begins now; otherwise it continues from the end of the current window.
    nextDigest.setIntendedDeferFrom(currentDigest.isStartOfDeferMode() ?
        evalTime :
        currentDigest.getIntendedDeferFrom().plus(deferModeWindow.get())
    );
    return nextDigest;
  }

  @Override
  public void clear() {
    digestMap.clear();
    nonDeferredSummationQueue.clear();
  }

  @Override
  public void reportMetrics() {
    // Uses String length in chars as the size measure, not an encoded byte count.
    int cumulativeErrorMessageSizeInBytes = digestMap.values().stream()
        .flatMap(d -> d.getNodeErrorAggregationMap().keySet().stream())
        .map(ErrorAggregationKey::errorMessage)
        .mapToInt(String::length)
        .sum();
    metricsReporter.recordDigestMemoryUsage(cumulativeErrorMessageSizeInBytes);
    metricsReporter.recordPendingDigestEmails(digestMap.size());
  }

}
