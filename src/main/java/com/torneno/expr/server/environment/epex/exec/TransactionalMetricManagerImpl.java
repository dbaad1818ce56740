/*
 * Buffers metrics added during a transaction and records them only when commitMetrics runs;
 * clear() drops them unrecorded. If one metric throws, the exception is logged and the rest are
 * still recorded. The buffer is emptied after each commit, so the next transaction starts empty.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.metrics.TransactionalMetric;
import com.torneno.expr.server.environment.epex.metrics.TransactionalMetricManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class TransactionalMetricManagerImpl implements TransactionalMetricManager {
  private static final Logger LOG = Logger.getLogger(TransactionalMetricManagerImpl.class);

  private final List<TransactionalMetric> metrics = new ArrayList<>();

  @Override
  public void addMetricToTransaction(TransactionalMetric transactionalMetric) {
    metrics.add(transactionalMetric);
  }

  @Override
  public void commitMetrics() {
    metrics.forEach(metric -> {
      try {
        metric.recordMetric();
      } catch (Exception e) {
        LOG.warn("Could not record metric", e);
      }
    });

    clear();
  }

  @Override
  public void clear() {
    metrics.clear();
  }
}
