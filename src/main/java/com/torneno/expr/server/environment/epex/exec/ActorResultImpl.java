/*
 * Holds the outcome of running an actor: either a success with an optional value, flags and
 * follow-on requests, or a failure with its throwable. Every field is fixed at construction except
 * the discarded state and the process info, which the setters fill in afterwards. The nested event
 * result adds an event configuration plus terminate and filtered flags, and overrides isTerminate
 * and baseOutgoingCount.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.events.EventConfiguration;

import java.util.List;
import java.util.Optional;

/** The results that {@link ActorResult}'s factories make. */
class ActorResultImpl implements ActorResult {
  private final Value value;
  private final boolean continuationRequired;
  private final boolean synchronous;
  /**
   * Boxed on purpose: null means unknown, and isFinalElement then returns an empty Optional.
   */
  private final Boolean finalElement;
  private final List<ActorRequestEvaluable> actorRequests;
  private final boolean kSubprocess;
  private final Throwable throwable;
  private final boolean success;
  /**
   * These two fields are left mutable so they can be set after construction; both start as null.
   */
  private DiscardedProcessResult discardedProcessResult;
  private ProcessResultInfo processResultInfo;

  ActorResultImpl(Value value, boolean continuationRequired, boolean synchronous, Boolean finalElement,
      List<ActorRequestEvaluable> actorRequests, boolean kSubprocess) {
    this.value = value;
    this.continuationRequired = continuationRequired;
    this.synchronous = synchronous;
    this.finalElement = finalElement;
    // List.copyOf keeps later changes to the caller's list out of this result and throws
    // NullPointerException on a null list or null element.
    this.actorRequests = List.copyOf(actorRequests);
    this.kSubprocess = kSubprocess;
    this.throwable = null;
    this.success = true;
  }

  /** A result of an error (or, with none, of an invalid request). */
  ActorResultImpl(Throwable throwable, List<ActorRequestEvaluable> actorRequests) {
    // Each success-only field is cleared here, so a failed result reports every flag as false, no
    // value and no final-element state.
    this.value = null;
    this.continuationRequired = false;
    this.synchronous = false;
    this.finalElement = null;
    this.actorRequests = List.copyOf(actorRequests);
    this.kSubprocess = false;
    this.throwable = throwable;
    this.success = false;
  }

  @Override
  public boolean isSuccess() {
    return success;
  }

  @Override
  public boolean isContinuationRequired() {
    return continuationRequired;
  }

  @Override
  public boolean isSynchronous() {
    return synchronous;
  }

  @Override
  public Optional<Boolean> isFinalElement() {
    return Optional.ofNullable(finalElement);
  }

  @Override
  public boolean isKSubprocess() {
    return kSubprocess;
  }

  @Override
  public boolean isTerminate() {
    // Plain results never terminate; only the event result overrides this.
    return false;
  }

  @Override
  public Optional<Value> getValue() {
    return Optional.ofNullable(value);
  }

  @Override
  public List<ActorRequestEvaluable> getActorRequests() {
    return actorRequests;
  }

  @Override
  public Optional<Throwable> getThrowable() {
    return Optional.ofNullable(throwable);
  }

  @Override
  public Optional<DiscardedProcessResult> getDiscardedProcessResult() {
    return Optional.ofNullable(discardedProcessResult);
  }

  void setDiscardedProcessResult(DiscardedProcessResult discardedProcessResult) {
    this.discardedProcessResult = discardedProcessResult;
  }

  @Override
  public int baseOutgoingCount() {
    // Plain results add no base outgoing flow.
    return 0;
  }

  @Override
  public Optional<ProcessResultInfo> getProcessResultInfo() {
    return Optional.ofNullable(processResultInfo);
  }

  @Override
  public void setProcessResultInfo(ProcessResultInfo processResultInfo) {
    this.processResultInfo = processResultInfo;
  }

  @Override
  public String toString() {
    // Leaves out finalElement, kSubprocess, discarded state and process info; the error part
    // appears only when a throwable is set.
    return getClass().getSimpleName() + "[success=" + success + ", value=" + value + ", continuationRequired="
        + continuationRequired + ", synchronous=" + synchronous + ", requests=" + actorRequests.size()
        + (throwable != null ? ", error=" + throwable : "") + "]";
  }

  /**
   * A result concerning an event: registered and awaited (it keeps its process active), triggered at once
   * (continuing with the message properties), filtered out, or ending the process (terminate).
   */
  static final class EventConfigurationResult extends ActorResultImpl implements ActorResultEventConfigurationHolder {
    private final EventConfiguration eventConfiguration;
    private final boolean terminate;
    private final boolean filtered;

    EventConfigurationResult(EventConfiguration eventConfiguration, Value value, boolean continuationRequired,
        List<ActorRequestEvaluable> actorRequests, boolean terminate, boolean filtered) {
      // Event results are never synchronous or K subprocesses, and their final-element state is
      // unknown.
      super(value, continuationRequired, false, null, actorRequests, false);
      this.eventConfiguration = eventConfiguration;
      this.terminate = terminate;
      this.filtered = filtered;
    }

    @Override
    public Optional<EventConfiguration> getEventConfiguration() {
      return Optional.ofNullable(eventConfiguration);
    }

    @Override
    public boolean isTerminate() {
      return terminate;
    }

    @Override
    public int baseOutgoingCount() {
      // One outgoing flow only when the event neither continues, terminates nor was filtered; for
      // example, continuation false, terminate false and filtered false gives 1, while an awaited
      // event with continuation true gives 0.
      return !isContinuationRequired() && !terminate && !filtered ? 1 : 0;
    }
  }
}
