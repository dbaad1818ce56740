/*
 * Publishes the in-memory digest's state as two Prometheus gauges through one shared INSTANCE:
 * pending digest size in bytes and the number of pending emails. Each record call overwrites the
 * gauge with the latest value rather than accumulating.
 */
package com.torneno.expr.server.environment.epex.email;

import com.torneno.monitoring.prometheus.common.ServiceMetricsCollector;
import com.torneno.process.kafka.KafkaTopicPrefixes;

import io.prometheus.client.Gauge;

public interface EPExEmailDigestMetricsReporter {
  EPExEmailDigestMetricsReporter INSTANCE = new EPExEmailDigestMetricsReporterImpl();

  void recordDigestMemoryUsage(int bytes);

  void recordPendingDigestEmails(int count);

  class EPExEmailDigestMetricsReporterImpl extends ServiceMetricsCollector implements EPExEmailDigestMetricsReporter {
    /**
     * Both gauges are registered under this subsystem: the EPEX topic prefix without its dot, plus
     * the suffix.
     */
    private static final String SUBSYSTEM = KafkaTopicPrefixes.EPEX.getPrefixWithoutDot() +
        "_processhistory_aggregations_emailnotifications";

    public EPExEmailDigestMetricsReporterImpl() {
      super(SUBSYSTEM);
    }

    @SuppressWarnings("FieldCanBeLocal")
    private final Gauge aggregationEmailDigestBytes = buildGauge(
        "pendingEmails_errorMessages_size_bytes",
        "Current size in bytes of the in-memory pending email digest"
    );

    @SuppressWarnings("FieldCanBeLocal")
    private final Gauge aggregationPendingBatchedEmails = buildGauge(
        "pendingEmails_count_total",
        "Current number of pending batched emails"
    );

    @Override
    public void recordDigestMemoryUsage(int bytes) {
      aggregationEmailDigestBytes.set(bytes);
    }

    @Override
    public void recordPendingDigestEmails(int count) {
      aggregationPendingBatchedEmails.set(count);
    }
  }
}
