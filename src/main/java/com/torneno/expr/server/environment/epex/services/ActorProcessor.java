package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.exec.ActorResult;
import com.torneno.expr.server.environment.epex.exec.PreparedActor;

import java.util.Map;

/** Runs prepared actors. */
public interface ActorProcessor {
  /** Runs the actor; returns it with its result. */
  Map.Entry<PreparedActor, ActorResult> process(PreparedActor preparedActor);
}
