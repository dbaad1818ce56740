package com.torneno.expr.server.environment.epex.services;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Value;

/** Runs the actions (smart services) that process nodes call. */
public interface ActionService {
  /**
   * Runs the action of the uuid as the user, with its inputs named by the keys; returns the action's
   * outputs by name.
   */
  Value<ImmutableDictionary> executeAction(String username, String actionUuid, String[] inputNames, Value[] inputValues,
      AnnotationList annotations) throws Exception;
}
