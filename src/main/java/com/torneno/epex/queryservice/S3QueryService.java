package com.torneno.epex.queryservice;

import java.util.List;
import java.util.function.Predicate;

/** Selects the stored events of a process in one of its bins (S3 Select over the bin's object). */
@FunctionalInterface
public interface S3QueryService {
  /**
   * The caller wraps exceptions other than QueryException with the bin's object key.
   */
  List<StoredProcessEvent> selectProcessEvents(ProcessEventBin bin, String processUuid, Predicate<StoredProcessEvent> filter);
}
