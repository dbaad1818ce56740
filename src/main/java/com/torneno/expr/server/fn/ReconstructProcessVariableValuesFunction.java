/*
 * Rebuilds a process variable's current value by replaying a list of recorded assignment events,
 * each passed in as a dictionary-valued Variant. Each dictionary is converted into an
 * EPExHistoryAssignment, and the full list is applied in input order under an admin security
 * context. The result is always a three-key map of "value", "error" and "dropped", and exactly one
 * of them is non-null. A dropped-event failure sets "dropped", any other failure sets "error", and
 * success sets "value". The latency of the whole rebuild is recorded.
 */
package com.torneno.expr.server.fn;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAssignmentEventDroppedException;
import com.torneno.expr.server.environment.epex.history.EPExHistoryAssignment;
import com.torneno.expr.server.environment.epex.metadata.history.util.EPExProcessVariableBuilder;
import com.torneno.expr.server.environment.epex.metrics.ProcessHistoryUIMetricsCollector;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This function restores a Process Variables current state from a series of Node Variable Assignment events
 * The input is a list of Variants, representing an EPExHistoryAssignment object
 */
public class ReconstructProcessVariableValuesFunction extends Function {

  private static final Logger LOG = Logger.getLogger(ReconstructProcessVariableValuesFunction.class);

  /**
   * These three keys are present in every returned map, so callers can test which one is non-null
   * instead of checking for a missing key.
   */
  private static final String PV_VALUE_KEY = "value";
  private static final String PV_REBUILD_ERROR_KEY = "error";
  private static final String PV_EVENT_DROPPED_KEY = "dropped";

  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "rebuild_pv_value";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath p, Value[] args, AppianScriptContext ctx) throws ScriptException {
    check(args, 1);

    // The single argument must be a list of Variants, each wrapping an ImmutableDictionary; a cast
    // failure here happens before the try and so propagates to the caller.
    Variant[] assignmentsAsVariant = (Variant[]) args[0].getValue();

    List<EPExHistoryAssignment> pvAssignments = new ArrayList<>();

    // try-with-resources closes the recorder on every path, so latency is recorded for successful,
    // dropped and failed rebuilds alike.
    try (ProcessHistoryUIMetricsCollector.LatencyRecorder recorder = ProcessHistoryUIMetricsCollector.METRICS_COLLECTOR.recordPvReconstructionLatency()) {
      for (Variant assignmentAsVariant : assignmentsAsVariant) {
        // A cast or parse failure while converting an entry, such as a non-numeric declaredTypeId,
        // is turned into the "error" result by the generic catch below.
        ImmutableDictionary assignmentAsDictionary = (ImmutableDictionary) assignmentAsVariant.getValue();

        pvAssignments.add(
            EPExHistoryAssignment.getBuilder()
                .val(assignmentAsDictionary.get("assignmentValue"))
                .operator(assignmentAsDictionary.get("operator").toString())
                .nodeRuntimeUuid(assignmentAsDictionary.get("nodeRuntimeUuid").toString())
                .indices((Value[]) assignmentAsDictionary.get("indices").getValue())
                .declaredTypeId(Long.parseLong(assignmentAsDictionary.get("declaredTypeId").getValue().toString()))
                .setIsDropped(assignmentAsDictionary.get("isDropped").booleanValue())
                .build()
        );
      }

      // The assignments are applied in list order, so the order of the input events determines the
      // final value.
      Value pvValue = (Value) SpringSecurityContextHelper.runAsAdmin(
          () -> EPExProcessVariableBuilder.applyValueAssignments(pvAssignments, null, ctx.getSession(), true)
      );
      // Map.of does not accept null values, so Value.getNull() fills the unused slots.
      Map<String, Value> resultMap = Map.of(PV_VALUE_KEY, pvValue, PV_REBUILD_ERROR_KEY, Value.getNull(), PV_EVENT_DROPPED_KEY, Value.getNull());

      return Type.MAP.valueOf(ImmutableDictionary.of(resultMap));
    } catch (AutoscaledProcessAssignmentEventDroppedException pvException) {
      Map<String, Value> resultMap = Map.of(
          PV_VALUE_KEY, Value.getNull(),
          PV_REBUILD_ERROR_KEY, Value.getNull(),
          PV_EVENT_DROPPED_KEY, Type.EVALUATION_ERROR.valueOf(new ExpressionRuntimeException("PV event dropped")));
      return Type.MAP.valueOf(ImmutableDictionary.of(resultMap));
    } catch (Exception e) {
      // Only unexpected failures are logged; the caller still gets a map with an evaluation error
      // rather than an exception.
      LOG.error("Unable to reconstruct PV variables", e);
      Map<String, Value> resultMap = Map.of(
          PV_VALUE_KEY, Value.getNull(),
          PV_REBUILD_ERROR_KEY, Type.EVALUATION_ERROR.valueOf(new ExpressionRuntimeException("Error rebuilding PV")),
          PV_EVENT_DROPPED_KEY, Value.getNull());
      return Type.MAP.valueOf(ImmutableDictionary.of(resultMap));
    }
  }
}
