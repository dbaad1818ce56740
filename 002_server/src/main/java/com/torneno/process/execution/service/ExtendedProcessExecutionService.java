package com.torneno.process.execution.service;

import com.torneno.core.expr.portable.Value;

/** The process engine's execution service: completes its subprocess nodes that EPEx ran. */
public interface ExtendedProcessExecutionService {
  void completeEPExSubProcess(Long kProcessId, long activityId, Value subprocessOutputMap);
}
