package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A PreparedYieldedActor wraps an actor request that had been yielded. The request is
 * rebuilt with its yielded flag cleared and prepared again. Requests with side effects
 * are handed back as a follow-up request instead of being evaluated here.
 */
public class PreparedYieldedActor implements PreparedActor {
  private final PreparedActor preparedActor;
  private final ActorRequestEvaluable originalActorRequestEvaluable;

  PreparedYieldedActor(com.torneno.core.data.Record actorRequestRecord, int partition, DriverAccess driverAccess,
      Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableSupplier) {
    // A null record fails here, before the factory supplier is called.
    Objects.requireNonNull(actorRequestRecord);

    // We do this to reset the yielded flag only.
    originalActorRequestEvaluable = actorRequestEvaluableSupplier.get()
        .setPartition(partition)
        .build(ActorRequestFlags.updateYieldedFlag(actorRequestRecord, false));
    // The request is prepared in the constructor, even when it has side effects and eval will hand
    // it back instead of running it.
    preparedActor = originalActorRequestEvaluable.prepareActor(
        driverAccess);
  }

  /**
   * If the request has side effects, returns an ignored value together with the original
   * request so that it is requested again; otherwise evaluates the prepared actor.
   */
  @Override
  public ActorResult eval() {
    if (originalActorRequestEvaluable.hasSideEffects()) {
      return ActorResult.of(
          Type.IGNORE.valueOf(null),
          new ActorRequestEvaluable[]{originalActorRequestEvaluable});
    }
    return preparedActor.eval();
  }

  /**
   * These getters delegate to the inner prepared actor. getPartition instead reads the partition
   * set on the rebuilt request.
   */
  @Override
  public String getUsername() {
    return preparedActor.getUsername();
  }

  @Override
  public Locale getLocale() {
    return preparedActor.getLocale();
  }

  @Override
  public String getActorDefinitionUuid() {
    return preparedActor.getActorDefinitionUuid();
  }

  @Override
  public String getRuntimeUuid() {
    return preparedActor.getRuntimeUuid();
  }

  @Override
  public Long getTimeout() {
    return preparedActor.getTimeout();
  }

  @Override
  public int getContinueAt() {
    return preparedActor.getContinueAt();
  }

  @Override
  public Optional<String> getParentRuntimeUuid() {
    return preparedActor.getParentRuntimeUuid();
  }

  @Override
  public Optional<String> getParentDefinitionUuid() {
    return preparedActor.getParentDefinitionUuid();
  }

  @Override
  public EPExBindings getBindings() {
    return preparedActor.getBindings();
  }

  @Override
  public Optional<EPExHistoryEvent.Builder> getHistoryEventBuilder() {
    return preparedActor.getHistoryEventBuilder();
  }

  public Optional<Integer> getPartition() {
    return this.originalActorRequestEvaluable.getPartition();
  }
}
