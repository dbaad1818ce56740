/*
 * Cancels a given list of process executions of one process model and returns one status code per
 * result. activate reads three positional arguments: process UUIDs, a model UUID and version
 * strings. It packs them, together with the caller's user UUID, into a CancelRequest for
 * CancelAutoscaleProcess.cancel. Each boolean in the returned list is mapped in order to 0 for
 * success or 1 for failure.
 */
package com.torneno.expr.server.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.expr.server.environment.epex.binding.UsernameToUuidTransformer;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAuthorizationException;
import com.torneno.expr.server.environment.epex.services.CancelAutoscaleProcess;
import com.torneno.expr.server.environment.epex.services.CancelRequest;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;

/**
 * This function cancels the specified Process Executions in the Autoscale Platform.
 */
public class CancelElasticProcessesReaction implements ContextDependentReactionFunction {
  /**
   * Registration key of this reaction, returned by getKey.
   */
  private static final String CANCEL_ELASTIC_PROCESSES_REACTION = "cancelElasticProcesses_reaction";
  private static final int PROCESS_CANCELLATION_SUCCESS = 0;
  private static final int PROCESS_CANCELLATION_FAILURE = 1;
  private static final UsernameToUuidTransformer USERNAME_TO_UUID_TRANSFORMER = new UsernameToUuidTransformer();
  private final CancelAutoscaleProcess cancelAutoscaleProcess;

  public CancelElasticProcessesReaction(CancelAutoscaleProcess cancelAutoscaleProcess) {
    this.cancelAutoscaleProcess = cancelAutoscaleProcess;
  }

  @Override
  public String getKey() {
    return CANCEL_ELASTIC_PROCESSES_REACTION;
  }

  @Override
  public Value activate(Value[] args, AppianScriptContext context) {
    // Exactly three arguments are required: the process UUID list, the model UUID and the version
    // list.
    ParameterCountException.check(args, 3, 3);
    String[] processUuids = (String[]) Type.LIST_OF_STRING.cast(args[0], context.getSession()).getValue();
    String pmUuid = (String) args[1].getValue();
    String[] versions = (String[]) Type.LIST_OF_STRING.cast(args[2], context.getSession()).getValue();
    // The caller's username from the service context is converted to a user UUID and sent with the
    // request.
    String userUuid = USERNAME_TO_UUID_TRANSFORMER.transform(context.getServiceContext().getName());
    CancelRequest cancelRequest = new CancelRequest(pmUuid, Arrays.asList(processUuids), Arrays.asList(versions), userUuid);
    Integer[] resultCodes;
    try {
      // Results keep the order cancel returns them in; for example, [true, false] becomes [0, 1].
      resultCodes = cancelAutoscaleProcess
          .cancel(cancelRequest)
          .stream()
          .map(result -> result.booleanValue() ? PROCESS_CANCELLATION_SUCCESS : PROCESS_CANCELLATION_FAILURE)
          .toArray(Integer[]::new);
    } catch (AutoscaledProcessAuthorizationException auth) {
      throw new AppianRuntimeException(ErrorCode.INSUFFICIENT_PRIVILEGES, context.getServiceContext().getName());
    }
    return ReturnDictionary.returnSuccess(Type.LIST_OF_INTEGER.valueOf(resultCodes));
  }
}
