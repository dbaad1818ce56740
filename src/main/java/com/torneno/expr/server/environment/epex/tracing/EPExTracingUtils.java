package com.torneno.expr.server.environment.epex.tracing;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.PreparedActor;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.allow.AllowedStringTags;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/** Logging and trace tagging shared by EPEx. */
public final class EPExTracingUtils {
  /** The key, in an actor request's tracing span context, of how many actors its trace has spanned. */
  public static final String ACTOR_SPAN_COUNT = "epex-actor-span-count";

  private EPExTracingUtils() {}

  /** The tracing span context of a request as its record keeps it: a map of texts; empty for none. */
  public static ImmutableDictionary convertSpanContextMapToImmutableDictionary(Map<String, String> spanContext) {
    // Linked map, so the dictionary keeps the span context's entry order.
    Map<String, Value> map = new LinkedHashMap<>();
    if (spanContext != null) {
      // Each text becomes a STRING value. A null map gives an empty dictionary.
      spanContext.forEach((key, value) -> map.put(key, Type.STRING.valueOf(value)));
    }
    return ImmutableDictionary.of(map);
  }

  /** The tracing span context that a request's record keeps; empty for none. */
  public static Map<String, String> convertSpanContextDictionaryToMap(ImmutableDictionary spanContext) {
    Map<String, String> map = new LinkedHashMap<>();
    if (spanContext != null) {
      // Null values stay null. The others come back through their toString.
      spanContext.forEach((key, value) -> map.put(key, value == null ? null : value.toString()));
    }
    return map;
  }

  /** Tags the current span with the request's process runtime and model and the kind of actor it prepares. */
  public static void setTracingTags(ActorRequestEvaluable actorRequestEvaluable, Class<?> preparedActorClass) {
    setTracingTags(actorRequestEvaluable);
    // Only the class's simple name is tagged, so actors of the same simple name in different
    // packages tag alike.
    TracingHelper.setTag("preparedActor", preparedActorClass.getSimpleName());
  }

  /** Logs the failure and tags the current span with it. */
  public static void logAndAddToTrace(Logger log, String message, Throwable t) {
    log.error(message, t);
    // The tag joins the message and the throwable's toString, for example "Could not run
    // java.lang.IllegalStateException: x".
    TracingHelper.setTag("error", message + " " + t);
  }

  /** Logs the failure by its own message and tags the current span with it. */
  public static void logAndAddToTrace(Logger log, Throwable t) {
    // A throwable with no message logs null, and its tag starts with "null ".
    logAndAddToTrace(log, t.getMessage(), t);
  }

  /** Tags the current span with the request's process runtime and model. */
  public static void setTracingTags(ActorRequestEvaluable actorRequestEvaluable) {
    TracingHelper.setTag(AllowedStringTags.processRuntimeUuid, actorRequestEvaluable.getRootRuntimeUuid());
    TracingHelper.setTag(AllowedStringTags.processModelUuid, actorRequestEvaluable.getActorDefinitionUuid());
  }

  /** Tags the current span with the prepared actor's runtime and its process's model. */
  public static void setTracingTags(PreparedActor preparedActor) {
    // A child actor is tagged with its parent process's runtime and model, so its spans group
    // under that process. An actor with no parent uses its own.
    TracingHelper.setTag(AllowedStringTags.processRuntimeUuid,
        preparedActor.getParentRuntimeUuid().orElse(preparedActor.getRuntimeUuid()));
    TracingHelper.setTag(AllowedStringTags.processModelUuid,
        preparedActor.getParentDefinitionUuid().orElse(preparedActor.getActorDefinitionUuid()));
  }
}
