package com.torneno.monitoring.prometheus.common;

/** Help texts of metrics that replaced metrics of another name. */
public final class OldMetricsHandlerUtil {
  private OldMetricsHandlerUtil() {}

  /** The suffix of a metric's help that names the metric it renames: {@code subsystem_name}. */
  public static String provideRenameSuffix(String subsystem, String name) {
    // E.g. ("engine", "queue_size") gives " (formerly engine_queue_size)"; the leading space lets
    // it be appended to a help text.
    return " (formerly " + subsystem + "_" + name + ")";
  }
}
