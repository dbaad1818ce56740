package com.torneno.epex.queryservice;

import java.nio.file.Path;

/** The settings of the process history query service. */
public interface QueryServiceConfiguration {
  int getProcessEventQueryTimeoutMs();

  QueryServiceType getQueryServiceType();

  int getQueryExecutorThreadPoolSize();

  long getMaxByteStreamSize();

  /**
   * Number of process variable names per assignment batch. A value below 1 is used as 1.
   */
  int getQueryPvBatchSize();

  Path getObjectStoreConfigPath();
}
