package com.torneno.expr.server.environment.epex.metadata;

import com.torneno.suiteapi.common.LocaleString;

import java.sql.Timestamp;

/** An error of a process node: its message, when it occurred, and the node's name (null for the process itself). */
public record ActorErrorInformation(String errorMsg, Timestamp occurredTs, LocaleString actorName) {}
