package com.torneno.core.expr.annotations;

/** Where annotations may stand, and which ones they may be there. */
public enum AnnotationValidity {
  /** An actor definition's own annotations: the actor annotations. */
  ACTOR_DEFINITION_ANNOTATION_LIST;

  /**
   * Any actor annotation key is allowed, in any case; unknown and null keys are not.
   */
  public boolean allows(String key) {
    return ActorAnnotation.ofKey(key) != null;
  }
}
