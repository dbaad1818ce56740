package com.torneno.epex.queryservice;

import java.util.List;

/** Finds the buckets of a process's history events. */
public interface ProcessEventBinRetriever {
  /**
   * Order and repeats do not matter, because the query service sorts the bins by bucket time and
   * drops duplicates.
   */
  List<ProcessEventBin> getEventBins(String processUuid);
}
