package com.torneno.common.persistence.search;

import com.torneno.common.config.AbstractConfiguration;

/**
 * The settings of the search server's client (resource {@code conf/search-server.properties}):
 * the number of the cluster's nodes and of the replicas wanted of each index, whether an index is
 * refreshed after records past their time to live are deleted, and how long to wait for the
 * cluster's health (unset: the client's default).
 */
public class SearchServerClientConfiguration extends AbstractConfiguration {
  public SearchServerClientConfiguration() {
    // Not reloadable: reload() does nothing for these settings.
    super("conf.search-server", false);
  }

  public int getNumberOfNodes() {
    // The default of one node leaves calculateNumberOfReplicas at no replicas.
    return getInt("numberOfNodes", 1);
  }

  public int getNumberOfReplicas() {
    return getInt("numberOfReplicas", 1);
  }

  public boolean getRefreshIndexAfterTtlDeletion() {
    return getBoolean("refreshIndexAfterTtlDeletion", false);
  }

  /** The timeout of cluster health requests in seconds, or null when unset. */
  public Integer getClusterHealthRequestTimeoutSeconds() {
    int seconds = getInt("clusterHealthRequestTimeoutSeconds", -1);
    // Any negative value, not only the -1 default, means unset. 0 is kept as a timeout of 0
    // seconds.
    return seconds < 0 ? null : seconds;
  }
}
