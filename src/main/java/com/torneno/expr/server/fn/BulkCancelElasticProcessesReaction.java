/*
 * Cancels, in one request, every process execution of one process model that matches a set of
 * filters, and reports the outcome to the calling expression. activate reads six positional
 * arguments: the model UUID, a name filter, state names, a start and end time, and error codes. It
 * turns them into a ControlFilter that also records the calling user, and passes that filter with
 * the shared ControlSignalManager to CancelAutoscaleProcess.bulkCancel. The boolean outcome
 * becomes a status code in a success dictionary. An authorization failure is rethrown as a
 * privileges error, and any other failure from the cancel call becomes an error dictionary.
 */
package com.torneno.expr.server.fn;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.binding.UsernameToUuidTransformer;
import com.torneno.expr.server.environment.epex.control.ControlFilter;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.control.ProcessErrorStateFilter;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAuthorizationException;
import com.torneno.expr.server.environment.epex.services.CancelAutoscaleProcess;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This function bulk cancels the specified subset of Process Executions in the Autoscale Platform.
 * The subset that is specified by the caller is determined by a Process Model Uuid and several control
 * filter parameters, including Process Name, Process State List, Timestamp Start / End, and Process Error List.
 */
public class BulkCancelElasticProcessesReaction implements ContextDependentReactionFunction {
  /**
   * Registration key of this reaction, returned by getKey.
   */
  private static final String BULK_CANCEL_ELASTIC_PROCESSES_REACTION = "bulkCancelElasticProcesses_reaction";
  /**
   * Status codes placed in the success dictionary: 0 when bulkCancel returns true, 1 when it
   * returns false.
   */
  private static final int PROCESS_CANCELLATION_SUCCESS = 0;
  private static final int PROCESS_CANCELLATION_FAILURE = 1;
  /**
   * Positions of the six expected arguments; EXPECTED_VALUE_ARGS must stay equal to their count,
   * because activate demands exactly that many.
   */
  private static final int PROCESS_MODEL_UUID_INDEX = 0;
  private static final int PROCESS_NAME_FILTER_INDEX = 1;
  private static final int PROCESS_STATE_LIST_INDEX = 2;
  private static final int START_TIME_INDEX = 3;
  private static final int END_TIME_INDEX = 4;
  private static final int PROCESS_ERROR_INDEX = 5;
  private static final int EXPECTED_VALUE_ARGS = 6;
  private static final UsernameToUuidTransformer USERNAME_TO_UUID_TRANSFORMER = new UsernameToUuidTransformer();
  private static final Logger LOG = Logger.getLogger(BulkCancelElasticProcessesReaction.class);
  private final CancelAutoscaleProcess cancelAutoscaleProcess;
  private final ControlSignalManager controlSignalManager;

  public BulkCancelElasticProcessesReaction(CancelAutoscaleProcess cancelAutoscaleProcess, ControlSignalManager controlSignalManager) {
    this.cancelAutoscaleProcess = cancelAutoscaleProcess;
    this.controlSignalManager = controlSignalManager;
  }

  @Override
  public String getKey() {
    return BULK_CANCEL_ELASTIC_PROCESSES_REACTION;
  }

  @Override
  public Value activate(Value[] args, AppianScriptContext context) {
    // The minimum and maximum are both six, so any other argument count is rejected before
    // anything is parsed.
    ParameterCountException.check(args, EXPECTED_VALUE_ARGS, EXPECTED_VALUE_ARGS);
    // The model UUID and name filter are read as raw values without a type cast, so they must
    // arrive as text or null.
    String processModelUuid = (String) args[PROCESS_MODEL_UUID_INDEX].getValue();
    String processNameFilter = (String) args[PROCESS_NAME_FILTER_INDEX].getValue();
    // Each state name is converted with ProcessState.valueOf. A name it does not accept fails
    // here, outside the try block, so the caller gets an exception rather than an error
    // dictionary.
    List<ProcessState> processStates = Arrays
        .stream((String[]) Type.LIST_OF_STRING.cast(args[PROCESS_STATE_LIST_INDEX], context.getSession()).getValue())
        .map(state -> ProcessState.valueOf(state))
        .toList();
    // Timestamps are cast to TIMESTAMP, whose stored value is a Double, and then converted to
    // java.sql.Timestamp.
    Timestamp startTime = Cast.toTimestamp((Double) Type.TIMESTAMP.cast(args[START_TIME_INDEX], context.getSession()).getValue());
    Timestamp endTime = Cast.toTimestamp((Double) Type.TIMESTAMP.cast(args[END_TIME_INDEX], context.getSession()).getValue());
    Integer[] errorCodes = (Integer[]) Type.LIST_OF_INTEGER.cast(args[PROCESS_ERROR_INDEX], context.getSession()).getValue();
    // The whole list of error codes is reduced to one ProcessErrorStateFilter, and only that
    // filter's integer code goes into the ControlFilter.
    int errorStateCode = ProcessErrorStateFilter.getProcessErrorStateFilter(errorCodes).getCode();
    String userUuid = USERNAME_TO_UUID_TRANSFORMER.transform(context.getServiceContext().getName());
    // The filter is stamped with the current time and a newly generated UUID, so two calls with
    // identical arguments still produce distinct filters.
    ControlFilter bulkFilter = new ControlFilter(
        new Timestamp(System.currentTimeMillis()),
        processNameFilter,
        processStates,
        errorStateCode,
        startTime,
        endTime,
        userUuid,
        ControlFilter.getNewControlFilterUUID().toString());
    boolean resultSuccess;
    try {
      resultSuccess = cancelAutoscaleProcess.bulkCancel(processModelUuid, bulkFilter, controlSignalManager);
    } catch (AutoscaledProcessAuthorizationException auth) {
      throw new AppianRuntimeException(ErrorCode.INSUFFICIENT_PRIVILEGES, context.getServiceContext().getName());
    } catch (Exception e) {
      // Any other failure from bulkCancel is logged with its stack trace and returned as an error
      // dictionary with a message localized to the caller's locale.
      LOG.error(e, e);
      return ReturnDictionary
          .returnError(
              ErrorCode.AUTOSCALE_MONITORING_BULK_ACTION_EXCEPTION
                  .getMessage(
                      new LocaleFormatter(context.getLocale())));
    }
    // For example, bulkCancel returning false yields a success dictionary holding the integer 1,
    // so callers must check the code and not just the success flag.
    return ReturnDictionary.returnSuccess(Type.INTEGER.valueOf(resultSuccess ? PROCESS_CANCELLATION_SUCCESS : PROCESS_CANCELLATION_FAILURE));
  }
}
