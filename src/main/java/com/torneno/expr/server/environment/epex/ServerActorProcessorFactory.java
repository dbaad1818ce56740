package com.torneno.expr.server.environment.epex;

import com.torneno.expr.server.environment.epex.exec.ActorResult;
import com.torneno.expr.server.environment.epex.exec.PreparedActor;
import com.torneno.expr.server.environment.epex.services.ActorProcessor;
import com.torneno.expr.server.environment.epex.services.ActorProcessorFactory;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.allow.AllowedStringTags;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Makes the server's actor processors. A worker prepares the actor that a polled record carries (its
 * request builds the prepared script, action, system process or yielded actor with the process's
 * bindings); the processor evaluates it, as the user the worker set, and pairs it with its result.
 */
public class ServerActorProcessorFactory implements ActorProcessorFactory {

  @Override
  public ActorProcessor create() {
    // A new processor per call; it holds no state of its own.
    return new ServerActorProcessor();
  }

  private static final class ServerActorProcessor implements ActorProcessor {
    @Override
    public Map.Entry<PreparedActor, ActorResult> process(PreparedActor preparedActor) {
      // The span exists only under a parent span and is closed even when evaluation throws, which
      // propagates.
      try (CloseableSpan span = TracingHelper.createCloseableSpanIfParent("evaluatePreparedActor")) {
        if (preparedActor.getRuntimeUuid() != null) {
          TracingHelper.setTag(AllowedStringTags.processRuntimeUuid, preparedActor.getRuntimeUuid());
        }
        // The prepared actor is returned with its result so the caller can pair them.
        return new AbstractMap.SimpleImmutableEntry<>(preparedActor, preparedActor.eval());
      }
    }
  }
}
