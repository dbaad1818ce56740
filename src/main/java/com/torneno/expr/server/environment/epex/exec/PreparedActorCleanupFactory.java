package com.torneno.expr.server.environment.epex.exec;

public final class PreparedActorCleanupFactory {

  /**
   * One shared no-op instance is used for every case that needs no cleanup.
   */
  private static final PreparedActorCleanup DO_NOTHING = () -> {
  };


  public static PreparedActorCleanupFactory create() {
    return new PreparedActorCleanupFactory();
  }

  private PreparedActorCleanupFactory() {
  }

  /**
   * if the result is asynchronous and we exec'd the SCRIPT we need to
   * cleanup temporary resources. For everything else we do nothing.
   */
  public PreparedActorCleanup create(PreparedActor preparedActor,
                                     ActorResult actorResult) {
    PreparedActorCleanup cleanup;
    // Only asynchronous script results get a cleanup. The method reference defers the cleanup
    // until the caller runs it.
    if (actorResult.isSynchronous() || !(preparedActor instanceof PreparedActorScript)) {
      cleanup = DO_NOTHING;
    } else {
      PreparedActorScript preparedActorScript = (PreparedActorScript) preparedActor;
      cleanup = preparedActorScript::cleanup;
    }
    return cleanup;
  }

}
