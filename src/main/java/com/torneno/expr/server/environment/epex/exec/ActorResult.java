package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.events.EventConfiguration;
import com.torneno.expr.server.environment.epex.events.EventConfigurationTriggered;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The result of running an actor: the value it ends with, whether the actor that awaits it is continued
 * with that value, whether it itself awaits a synchronous request, the requests it makes, or the error
 * it ended in; a result that registers, triggers or filters an event also holds the event's configuration
 * ({@link ActorResultEventConfigurationHolder}).
 */
public interface ActorResult {
  /** Whether the actor ran: it did not end in an error, nor was its request invalid. */
  boolean isSuccess();

  /** Whether the actor that awaits this one is continued with its value. */
  boolean isContinuationRequired();

  /** Whether the actor awaits a synchronous request, in which it continues. */
  boolean isSynchronous();

  /** Whether the actor was the last element of its node, when that is known. */
  Optional<Boolean> isFinalElement();

  /** Whether the actor started a subprocess of the process engine. */
  boolean isKSubprocess();

  /** Whether the actor ends its process (a terminate event). */
  boolean isTerminate();

  /** The value the actor ends with. */
  Optional<Value> getValue();

  /** The actors it requests. */
  List<ActorRequestEvaluable> getActorRequests();

  /** The error the actor ended in. */
  Optional<Throwable> getThrowable();

  /** Whether the actor's process was found discarded (stopped) before it ran. */
  Optional<DiscardedProcessResult> getDiscardedProcessResult();

  /** How many actors of its process stay active for the result besides those it requests: a pending event's. */
  int baseOutgoingCount();

  /**
   * Empty until set after the run.
   */
  Optional<ProcessResultInfo> getProcessResultInfo();

  /**
   * The only state a caller sets on the result after it is made.
   */
  void setProcessResultInfo(ProcessResultInfo processResultInfo);

  /** The actor ends with the value and the requests, continuing nothing and awaiting nothing. */
  static ActorResult of(Value value, ActorRequestEvaluable[] actorRequests) {
    // The array is wrapped, not copied here. A null array throws NullPointerException.
    return of(value, Arrays.asList(actorRequests));
  }

  static ActorResult of(Value value, List<ActorRequestEvaluable> actorRequests) {
    // A null final element makes isFinalElement empty rather than false.
    return new ActorResultImpl(value, false, false, null, actorRequests, false);
  }

  /** The actor ends with the value, continuing the actor that awaits it or awaiting a synchronous request. */
  static ActorResult of(Value value, boolean continuationRequired, boolean synchronous, boolean finalElement,
      List<ActorRequestEvaluable> actorRequests) {
    return new ActorResultImpl(value, continuationRequired, synchronous, finalElement, actorRequests, false);
  }

  /** As {@link #of(Value, boolean, boolean, boolean, List)}, the actor having started a process engine's subprocess or not. */
  static ActorResult of(Value value, boolean continuationRequired, boolean synchronous, boolean finalElement,
      List<?> actorRequests, boolean kSubprocess) {
    // Each request is cast, so an element that is not an ActorRequestEvaluable throws
    // ClassCastException.
    return new ActorResultImpl(value, continuationRequired, synchronous, finalElement, requests(actorRequests),
        kSubprocess);
  }

  /** The actor (an action or system process) ends with the map of its outputs. */
  static ActorResult of(Value<ImmutableDictionary> outputs, boolean continuationRequired, boolean synchronous) {
    return of(outputs, continuationRequired, synchronous, new ActorRequestEvaluable[0]);
  }

  static ActorResult of(Value<ImmutableDictionary> outputs, boolean continuationRequired, boolean synchronous,
      ActorRequestEvaluable[] actorRequests) {
    return new ActorResultImpl(outputs, continuationRequired, synchronous, null, Arrays.asList(actorRequests), false);
  }

  /** The actor registered the event, which it awaits. */
  static ActorResult of(EventConfiguration eventConfiguration, List<?> actorRequests) {
    // Not continued, not terminating and not filtered, so baseOutgoingCount is 1: the awaited
    // event keeps the process active.
    return new ActorResultImpl.EventConfigurationResult(eventConfiguration, null, false, requests(actorRequests),
        false, false);
  }

  /** The actor's event was triggered at once with the message properties given. */
  static ActorResult of(EventConfiguration eventConfiguration, Value<ImmutableDictionary> msgProperties,
      boolean continuationRequired, List<?> actorRequests) {
    // Without continuation, this result also counts 1 toward baseOutgoingCount, like a registered
    // event.
    return new ActorResultImpl.EventConfigurationResult(eventConfiguration, msgProperties, continuationRequired,
        requests(actorRequests), false, false);
  }

  /**
   * The actor returned an actor result (a record of a value and a map): its process terminated when the map
   * says {@code terminate}, else its event filtered out (its condition not met).
   */
  static ActorResult of(Record actorResult, EventConfigurationTriggered terminateEventConfiguration,
      EventConfiguration filteredEventConfiguration, List<ActorRequestEvaluable> actorRequests) {
    // Index 0 of the record holds the value and index 1 the map. Terminate is checked first, so it
    // wins over filtering.
    ImmutableDictionary map = (ImmutableDictionary) actorResult.getAtIndex(1);
    Value terminate = map == null ? null : map.get("terminate");
    // A missing or false terminate makes the result a filtered one.
    if (!Value.isNull(terminate) && terminate.booleanValue()) {
      return new ActorResultImpl.EventConfigurationResult(terminateEventConfiguration, null, false, actorRequests,
          true, false);
    }
    Value value = (Value) actorResult.getAtIndex(0);
    // The value is unwrapped to its runtime value. A null value leaves getValue empty.
    return new ActorResultImpl.EventConfigurationResult(filteredEventConfiguration,
        value == null ? null : value.getRuntimeValue(), false, actorRequests, false, true);
  }

  /** The actor ended in the error; the requests are those it had made. */
  static ActorResult of(Throwable throwable, ActorRequestEvaluable[] actorRequests) {
    return new ActorResultImpl(throwable, Arrays.asList(actorRequests));
  }

  /** The actor's process ends with the terminate event. */
  static ActorResult terminate(EventConfigurationTriggered eventConfiguration) {
    return new ActorResultImpl.EventConfigurationResult(eventConfiguration, null, false, List.of(), true, false);
  }

  /** The actor's event was filtered out: it continues nothing. */
  static ActorResult filter(EventConfiguration eventConfiguration) {
    return new ActorResultImpl.EventConfigurationResult(eventConfiguration, null, false, List.of(), false, true);
  }

  /** The request could not be run (its actor could not be prepared, or a predicate refused it). */
  static ActorResult invalid() {
    // A failure with no throwable: isSuccess is false but getThrowable is empty, which tells an
    // invalid request from an error.
    return new ActorResultImpl((Throwable) null, List.of());
  }

  /** The actor's process was discarded before it ran. */
  static ActorResult discarded(DiscardedProcessResult discardedProcessResult) {
    // A discarded result still reports success, with an IGNORE value. Callers must check
    // getDiscardedProcessResult to see the discard.
    ActorResultImpl result = new ActorResultImpl(Type.IGNORE.valueOf(null), false, false, null, List.of(), false);
    result.setDiscardedProcessResult(discardedProcessResult);
    return result;
  }

  private static List<ActorRequestEvaluable> requests(List<?> actorRequests) {
    // Throws ClassCastException for any element that is not a request.
    return actorRequests.stream().map(ActorRequestEvaluable.class::cast).toList();
  }
}
