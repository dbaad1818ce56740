package com.torneno.ix.functions;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

/** The names under which evaluations find how references to design objects resolve. */
public final class ReferenceFunction {
  /** Bound to a dictionary of the object types whose missing references evaluate to an empty value. */
  public static final Id BINDING_ALLOW_MISSING_REFERENCES = new Id(Domain.BIND, "allowMissingReferences");

  /**
   * Only holds binding names; there are no instances.
   */
  private ReferenceFunction() {}
}
