package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

/**
 * The product's feature toggles (resource {@code conf/features.properties}, overridden by
 * {@code conf.features.<key>} in the start's settings).
 */
public class FeatureToggleConfiguration extends AbstractConfiguration {
  public FeatureToggleConfiguration() {
    // Each toggle falls back to the default below when neither the resource nor the start's
    // settings set it.
    super("conf.features", true);
  }

  /** Whether EPEx is part of this build: its beans are loaded only then. */
  public boolean isEPExBuildTimeEnabled() {
    // On by default. It is read when EPEx's bean conditions are checked.
    return getBoolean("epexBuildTimeEnabled", true);
  }

  /** Whether EPEx encrypts the values it writes to Kafka with the KMS client. */
  public boolean isEPExMSKEncryptionEnabled() {
    // Off by default.
    return getBoolean("epexMskEncryptionEnabled", false);
  }

  /** Whether history aggregations are consumed and kept in the search server. */
  public boolean isEPExAggregationAndSearchEnabled() {
    return getBoolean("epexAggregationAndSearchEnabled", true);
  }

  /** Whether error digests are e-mailed from the aggregations. */
  public boolean isEPExEmailAlertingEnabled() {
    // Off by default.
    return getBoolean("epexEmailAlertingEnabled", false);
  }

  /** Whether processes are cancelled in bulk by filters (bulk control signals). */
  public boolean isEPExBulkCancellationEnabled() {
    return getBoolean("epexBulkCancellationEnabled", true);
  }

  /** Whether processes publish their history events. */
  public boolean isEPExProcessHistoryEventEmissionEnabled() {
    return getBoolean("epexProcessHistoryEventEmissionEnabled", true);
  }

  /** Whether process history and metadata go to Kafka as protobuf (else as JSON). */
  public boolean isEPExProtobufHistoryEnabled() {
    return getBoolean("epexProtobufHistoryEnabled", true);
  }

  /** Whether EPEx runs processes on this server. */
  public boolean isEPExRuntimeEnabled() {
    return getBoolean("epexRuntimeEnabled", true);
  }
}
