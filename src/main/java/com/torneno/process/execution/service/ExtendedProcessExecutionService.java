package com.torneno.process.execution.service;

import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianException;

/** The process engine's execution service: completes its subprocess nodes that EPEx ran. */
public interface ExtendedProcessExecutionService {
  /** The details of the process engine's process; throws when the user may not see it or it does not exist. */
  ProcessDetails getProcessDetails(long processId) throws AppianException;

  void completeEPExSubProcess(Long kProcessId, long activityId, Value subprocessOutputMap);
}
