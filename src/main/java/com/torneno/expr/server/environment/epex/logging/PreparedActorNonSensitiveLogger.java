/*
 * Builds error and debug log messages about prepared actors that show only fields marked as
 * non-sensitive, then passes them to EPExNonSensitiveLogger. Each public method formats the actor
 * with toNonSensitiveString, which fills an EPExToStringHelper through add. It then picks a fixed
 * message text by switching on a failure, predicate or debug enum, and logs it with or without the
 * throwable. If formatting throws, the actor appears as "log_failed", so the logging call itself
 * does not fail. The class keeps no state beyond one privately constructed instance.
 */
package com.torneno.expr.server.environment.epex.logging;

import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.PreparedActor;
import com.torneno.expr.server.environment.epex.exec.PreparedActorScript;
import com.torneno.expr.server.environment.epex.exec.PreparedKProcess;
import com.torneno.process.BuiltInNodesUuid;

public final class PreparedActorNonSensitiveLogger {

    /**
     * Package-private single instance; the private constructor below means no other instance can
     * be created.
     */
    static final PreparedActorNonSensitiveLogger INSTANCE = new PreparedActorNonSensitiveLogger();
    private PreparedActorNonSensitiveLogger() { }

    /**
     * Placeholder that stands in for the actor text whenever building that text throws.
     */
    private static final String LOG_FAILED = "log_failed";

    /**
     * Any exception from the helper or from the actor's getters is swallowed and replaced by
     * LOG_FAILED, so the message is still logged but that exception is not reported.
     */
    private static String toNonSensitiveString(PreparedActor pa) {
        try {
            return add(
                    EPExToStringHelper.toStringHelper(pa),
                    pa)
                .toString();
        } catch (Exception e) {
            return LOG_FAILED;
        }
    }

    /**
     * Short form that shows only the formatted actor definition UUID, with the literal "null" when
     * no actor is given.
     */
    private static String toNonSensitiveStringShort(PreparedActor par) {
        if (par == null) {
            return "null";
        }

        return EPExToStringHelper.formatUuidOrNull(par.getActorDefinitionUuid());
    }


    /**
     * Appends the non-sensitive actor fields to the given helper and returns the same helper for
     * chaining; a null actor leaves it unchanged. The model UUID passes through
     * actionAliasIfAvailable before it is added, and the parent definition Optional is unwrapped
     * to null when empty.
     */
    static EPExToStringHelper add(EPExToStringHelper helper, PreparedActor preparedActor) {
        if (preparedActor == null) {
            return helper;
        }
        helper
            . add(EPExNonSensitiveField.PROCESS_MODEL_UUID, BuiltInNodesUuid.actionAliasIfAvailable(preparedActor.getActorDefinitionUuid()))
            . addUuid(EPExNonSensitiveField.PROCESS_RUNTIME_UUID, preparedActor.getRuntimeUuid())
            . add(EPExNonSensitiveField.PARENT_DEFINITION_UUID, preparedActor.getParentDefinitionUuid().orElse(null))
            . addUuid(EPExNonSensitiveField.PARENT_RUNTIME_UUID, preparedActor.getParentRuntimeUuid());
        // The continue-at point is only added for script actors.
        if (preparedActor instanceof PreparedActorScript pas) {
            helper . add(EPExNonSensitiveField.CONTINUE_AT, pas.getContinueAt());

        }
        // The process model id is only added for K processes, and only when it is non-null.
        if (preparedActor instanceof PreparedKProcess pkp && pkp.getPmId() != null) {
            helper . add(EPExNonSensitiveField.PROCESS_MODEL_ID, pkp.getPmId());
        }
        return helper;
    }

    /**
     * The switch expression must name every constant of the enum, so adding a failure type will
     * not compile until it gets a message here.
     */
    public static void nsErrorPreparedActorFailure(
            PreparedActorFailureType failureType,
            PreparedActor preparedActor,
            Throwable t){
        String preparedActorFormatted = toNonSensitiveString(preparedActor);
        String message = switch (failureType) {
            case ACTOR_TIMEOUT: yield "Prepared actor " + preparedActorFormatted + " timed out";
            case EVALUATE: yield "An error occurred during evaluation of " + preparedActorFormatted;
            case INSUFFICIENT_PRIVILEGES: yield "Insufficient privileges to flush statement for actor " + preparedActorFormatted;
            case MARKER_EXISTS: yield "ERROR in processing WORK of actor " + preparedActorFormatted
                    + ": existing transaction marker.";
            case NODE_TIMEOUT: yield "Could not evaluate prepared actor " + preparedActorFormatted
                    + ": node timeout execeeded.";
            case PROCESS: yield "ERROR in processing WORK of actor " + preparedActorFormatted;
            case RECORD_ERROR: yield "Could not record error that occurred during evaluation of " + preparedActorFormatted;
            case SIDE_EFFECT_CHECK: yield "ERROR in processing WORK of actor " + preparedActorFormatted + ": Read actor with side effects from a kafka queue. We cannot replay actors with side effects.";
        };
        // The throwable is passed along so its stack trace is logged with the message.
        EPExNonSensitiveLogger.nsError(message, t);
    }

    public static void nsErrorPreparedActorPredicateFailed(
            PreparedActorPredicateType predicateType,
            PreparedActor preparedActor
    ) {
        String preparedActorFormatted = toNonSensitiveString(preparedActor);
        String message = switch (predicateType) {
            case PRE: yield "Prepared actor " + preparedActorFormatted + " failed pre-predicates";
            case PRE_INTERNAL: yield "Prepared actor " + preparedActorFormatted + " failed internal pre-predicates";
            case POST: yield "Prepared actor " + preparedActorFormatted + " failed post-predicates";
        };
        // A failed predicate carries no exception, so only the message is logged.
        EPExNonSensitiveLogger.nsError(message);
    }

    /**
     * The message is built from the request evaluable through its own non-sensitive formatter, not
     * from the prepared actor.
     */
    public static void nsErrorPreparedActorProcessResultFailed(ActorRequestEvaluable actorRequestEvaluable, PreparedActor preparedActor, Throwable t) {
        EPExNonSensitiveLogger.nsError("ERROR in processing RESULT of actor " +
                ActorRequestEvaluableNonSensitiveLogger.toNonSensitiveString(actorRequestEvaluable), t);
    }

    /**
     * Same pattern as the error methods, but the message is logged at debug level and no throwable
     * is attached.
     */
    public static void nsDebugPreparedActor(
            PreparedActorDebugType debugType,
            PreparedActor preparedActor) {
        String preparedActorFormatted = toNonSensitiveString(preparedActor);
        String message = switch (debugType) {
            case EVALUATION: yield "Evaluating " + preparedActorFormatted;
            case K_SUBPROCESS_STARTED: yield "Starting subprocess in K: " + preparedActorFormatted;
            case SET_SNAPSHOT: yield "Setting snapshot for actor " + preparedActorFormatted;
            case SUBPROCESS_IN_EPEX_STARTED: yield "Starting subprocess in EPEx: " + preparedActorFormatted;
            case SUBPROCESS_INVOKED: yield "Invoking subprocess as current user: " + preparedActorFormatted;
        };
        EPExNonSensitiveLogger.nsDebug(message);
    }

    public static void nsErrorPreparedKProcessEvaluationFailed(PreparedActor preparedActor, Throwable t) {
        EPExNonSensitiveLogger.nsError("Could not evaluate legacy process: " + toNonSensitiveString(preparedActor), t);
    }

    /**
     * The logged position is one more than the index, so index 0 is reported as element 1 and
     * index 2 as element 3.
     */
    public static void nsErrorPreparedActorEvaluationFailedAtStatement(
            int statementIndex,
            Throwable t) {
        // The statement index is zero-based, so must increment in order to present a human readable version.
        EPExNonSensitiveLogger.nsError("Error processing statement list at element " + (statementIndex + 1) + " (based at 1)", t);
    }


}
