package com.torneno.core.expr;

import com.torneno.common.monitoring.ProductMetricsRecorder;

/** What the evaluations of a server share: the recorder of product metrics, null when none is kept. */
public class ExpressionEnvironment {
  private final ProductMetricsRecorder productMetricsRecorder;

  /**
   * Null means no metrics are kept. AppianScriptContext always passes null.
   */
  public ExpressionEnvironment(ProductMetricsRecorder productMetricsRecorder) {
    this.productMetricsRecorder = productMetricsRecorder;
  }

  public ProductMetricsRecorder getProductMetricsRecorder() {
    return productMetricsRecorder;
  }
}
