/*
 * Deletes a given list of process executions of one process model and returns one status code per
 * result. activate reads three positional arguments: process UUIDs, a model UUID and model version
 * strings. It hands them to the static DeleteEPExProcessData.delete, along with the service
 * context, the process authorizer, the current security context and the actor request service.
 * Each boolean result is mapped in order to 0 for deleted or 1 for not deleted.
 */
package com.torneno.expr.server.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAuthorizationException;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.services.ActorRequestService;
import com.torneno.expr.server.environment.epex.services.DeleteEPExProcessData;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;

/**
 * This function deletes the specified Process Executions in the Autoscale Platform.
 * An unauthorized caller gets an insufficient privileges error.
 */
public class DeleteElasticProcessesReaction implements ContextDependentReactionFunction {
  /**
   * Registration key of this reaction, returned by getKey.
   */
  private static final String DELETE_ELASTIC_PROCESSES_REACTION = "deleteElasticProcesses_reaction";
  private static final int PROCESS_DELETION_SUCCESS = 0;
  private static final int PROCESS_DELETION_FAILURE = 1;
  /**
   * The authorizer and security context provider are passed through to the delete call, which
   * checks permissions with them.
   */
  private final transient ProcessAuthorizer processAuthorizer;
  private final transient SecurityContextProvider securityContextProvider;
  private final ActorRequestService actorRequestService;

  public DeleteElasticProcessesReaction(ProcessAuthorizer processAuthorizer, SecurityContextProvider securityContextProvider, ActorRequestService actorRequestService) {
    this.processAuthorizer = processAuthorizer;
    this.securityContextProvider = securityContextProvider;
    this.actorRequestService = actorRequestService;
  }

  @Override
  public String getKey() {
    return DELETE_ELASTIC_PROCESSES_REACTION;
  }

  @Override
  public Value activate(Value[] args, AppianScriptContext context) {
    // Exactly three arguments are required: the process UUID list, the model UUID and the version
    // list.
    ParameterCountException.check(args, 3, 3);
    String[] processUuids = (String[]) Type.LIST_OF_STRING.cast(args[0], context.getSession()).getValue();
    String pmUuid = (String) args[1].getValue();
    String[] processModelVersions = (String[]) Type.LIST_OF_STRING.cast(args[2], context.getSession()).getValue();
    Integer[] resultCodes;
    try {
      // The security context is fetched from its provider at call time, so permissions are checked
      // against the user running this evaluation.
      resultCodes = DeleteEPExProcessData.delete(
              pmUuid,
              Arrays.asList(processUuids),
              Arrays.asList(processModelVersions),
              context.getServiceContext(),
              processAuthorizer,
              securityContextProvider.get(),
              actorRequestService)
          .stream()
          .map(result -> result.booleanValue() ? PROCESS_DELETION_SUCCESS : PROCESS_DELETION_FAILURE)
          .toArray(Integer[]::new);
    } catch (AutoscaledProcessAuthorizationException auth) {
      throw new AppianRuntimeException(ErrorCode.INSUFFICIENT_PRIVILEGES, context.getServiceContext().getName());
    }
    return ReturnDictionary.returnSuccess(Type.LIST_OF_INTEGER.valueOf(resultCodes));
  }
}
