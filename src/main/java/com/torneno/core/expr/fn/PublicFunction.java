package com.torneno.core.expr.fn;

import com.torneno.core.monitoring.ReevaluationMetrics;

/** A function that expressions may call by name. */
public abstract class PublicFunction extends Function {
  private static final long serialVersionUID = 1L;

  /** The kind under which the reevaluation metrics count this function; null when none. */
  public ReevaluationMetrics.Kind getMetricsKind() {
    return null;
  }

  /** Whether the function takes its arguments as variants. */
  public boolean supportsVariants() {
    // Takes variants unless a subclass overrides this.
    return true;
  }

  /** The resource the function's work is bound by: its class's {@link ResourceBound}, or null. */
  public ResourceBoundCategory getResourceBoundCategory() {
    // Read from the runtime class; ResourceBound is not inherited, so each subclass must carry its
    // own.
    ResourceBound bound = getClass().getAnnotation(ResourceBound.class);
    return bound == null ? null : bound.value();
  }
}
