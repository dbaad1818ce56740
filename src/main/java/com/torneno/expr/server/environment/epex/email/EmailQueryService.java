package com.torneno.expr.server.environment.epex.email;

import com.torneno.suiteapi.common.LocaleString;

/**
 * This interface is used to fetch email data which is not keyed in this bounded context.
 */
public interface EmailQueryService {
  /**
   * Returns the name of the actor definition with the given UUID.
   *
   * @param actorDefinitionUuid the UUID of the actor definition in question
   * @return a {@link LocaleString} of the actor definition's name
   */
  LocaleString getActorDefinitionName(String actorDefinitionUuid);

  /**
   * Returns the name of a given process model.
   *
   * @param processModelUuid the UUID of the process model in question
   * @return a {@link LocaleString} of the name of the process model
   */
  LocaleString getProcessName(String processModelUuid);
}
