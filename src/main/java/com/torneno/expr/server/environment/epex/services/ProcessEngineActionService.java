package com.torneno.expr.server.environment.epex.services;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.exceptions.ActionServiceRuntimeException;

/**
 * The action service of this server. Actions (smart services) run in the process engine, which is not
 * part of this server: running one fails, and the node that called it records the error.
 */
public class ProcessEngineActionService implements ActionService {
  @Override
  public Value<ImmutableDictionary> executeAction(String username, String actionUuid, String[] inputNames,
      Value[] inputValues, AnnotationList annotations) {
    // Always throws, whatever the inputs. The exception has no cause; its message holds only the
    // action's uuid.
    throw new ActionServiceRuntimeException("Action [" + actionUuid + "] cannot run: the process engine is not part of this server",
        null);
  }
}
