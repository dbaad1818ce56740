package com.torneno.expr.server.environment.epex.exec;

import java.sql.Timestamp;

/** What a process's run tells of the process: when it was queued and started, its model, and its events. */
public record ProcessResultInfo(Timestamp enqueueTime, Timestamp startTime, String parentActorDefinitionUuid,
    int historyEventCount, int historyEventBinCount) {}
