package com.torneno.expr.server.environment.epex;

/** The kinds of data EPEx stores, each under its own key prefix and metric label. */
public enum StorageDomain {
  /**
   * Each storage prefix keeps this domain's keys apart from the others' in a shared store, so the
   * three prefixes must stay distinct.
   */
  ACTOR_SCOPE_STORE("scope", "actor_scope_store"),
  ACTOR_DEFINITION_STORE("definition", "actor_definition_store"),
  PROCESS_HISTORY_STORE("history", "process_history_store");

  private final String storagePrefix;
  private final String metricsPrefix;

  StorageDomain(String storagePrefix, String metricsPrefix) {
    this.storagePrefix = storagePrefix;
    this.metricsPrefix = metricsPrefix;
  }

  /** The prefix of the keys of this domain's data in a shared store. */
  public String getStoragePrefix() {
    return storagePrefix;
  }

  public String getMetricsPrefix() {
    return metricsPrefix;
  }
}
