package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.Constants;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.Projection;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.expr.tree.AssignOperator;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessInvalidProjectionException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessInvalidReactionException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRetriggerEventException;
import com.torneno.expr.server.environment.epex.exceptions.InvalidStatementRuntimeException;
import com.torneno.i18n.LocaleRepository;
import com.torneno.process.epex.impl.datastrategy.ValueDataStrategy;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.util.ImmutableTimeZone;

import java.util.List;
import java.util.Locale;

/**
 * Static helpers for resuming a script task's statements with a continuation value and validating
 * statement results.
 */
final class PreparedActorScriptUtil {

  private static final String TOKEN_PREFIX = "token_";

  private PreparedActorScriptUtil() { }

  /* Validate that the statement is valid as a continuation value statement */
  private static AssignOperator validateAssignOperator(Tree tree, int continueAt) {
    if (!(tree instanceof AssignOperator)) {
      // The reported position is one-based.
      throw new InvalidStatementRuntimeException(
          "Continuation must begin with completing an assignment on an "
              + "AssignOperator, but received [" + tree.getClass() + "]",
          continueAt + 1);
    }

    return (AssignOperator) tree;
  }

  /** Deserialize and parse event.token (as specified by @event_receiver) from {@code continuationValue} */
  private static String parseEventToken(Value continuationValue) {
    // Returns null when the token key is absent, null or empty, which turns off the idempotence
    // check.
    Value continuationValueAsMap = Type.MAP.cast(continuationValue, DefaultSession.getDefaultSession());

    ImmutableDictionary msgProperties = (ImmutableDictionary) continuationValueAsMap.getValue();
    if (msgProperties.containsKey("token")) {
      Value tokenValue = msgProperties.getValue("token");
      String token = (String) tokenValue.getValue();
      if (token != null && !token.isEmpty()) {
        return token;
      }
    }
    return null;
  }

  /**
   * Track the event.token in bindings for @event_receiver to perform an idempotence check on
   * the event.
   *
   * @param continuationValue to be decoded to a map and searched for event.token
   * @param bindings to be used to set the event.token as already evaluated
   * @throws AutoscaledProcessRetriggerEventException if event.token has already been evaluated.
   */
  private static void handleEventReceiverToken(int continueAt, Value continuationValue, EPExBindings bindings) {
    String token = parseEventToken(continuationValue);
    if (token == null) {
      return;
    }

    // Tokens are stored as boolean true in the EVENT domain. For example, token "abc" is stored
    // under id "token_abc".
    Id id = new Id(Domain.EVENT, TOKEN_PREFIX + token);
    boolean tokenAlreadyExists = false;
    /*
     * Checks whether the @event_receiver token is already recorded in bindings. A failed lookup
     * is treated as a missing token.
     */
    try {
      Value existingToken = bindings.getLocal(id, false);
      if (existingToken != null && existingToken.booleanValue()) {
        tokenAlreadyExists = true;
      }
    } catch (Exception ignore) {

    }

    if(tokenAlreadyExists) {

      // Token already exists. Throw an exception that the retrigger handler will catch and interpret.
      throw new AutoscaledProcessRetriggerEventException(token);
    }

    // Token doesn't exist. Saved for next receipt of this same event.
    bindings.setValue(id, Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE), continueAt);
    return;
  }

  /**
   * Applies the continuation value to the statement at {@code continueAt} of the script task.
   *
   * @param appianScriptContext scope to apply the value to
   * @param statements statements to be executed
   * @param continueAt index of the statement the continuation value is applied to
   * @param passContinuationValue result of the prior statement to be applied
   * @param bindings variables combined with the prepared actor
   * @return the next index to be executed
   */
  static int applyContinuationValue(AppianScriptContext appianScriptContext,
      List<Tree> statements, int continueAt, Value passContinuationValue,
      EPExBindings bindings)
      throws ScriptException, InsufficientPrivilegesException,
          AutoscaledProcessRetriggerEventException {

    // Out-of-range indexes apply nothing. A negative index restarts at 0; one past the end returns
    // the size. For example, 5 statements with continueAt 7 returns 5.
    if (continueAt < 0) {
      return 0;
    }

    if (continueAt >= statements.size()) {
      return statements.size();
    }

    // A VARIANT is unwrapped one level so that the IGNORE check and the assignment see the inner
    // value.
    Value continuationValue =
        Type.VARIANT.equals(passContinuationValue.getType())
            ? (Value) passContinuationValue.getValue()
            : passContinuationValue;

    /* Nothing is assigned when the continuation value is IGNORE */
    if (!Type.IGNORE.equals(continuationValue.getType())) {
      /* This should be an assignment statement. */
      AssignOperator assignOperator = validateAssignOperator(statements.get(continueAt), continueAt);

      /* assign the passed in value to the variable */
      Id assignment = assignOperator.getVariable();
      Lex.Token operator = assignOperator.getOperator();

      // The token check runs before the assignment, so a repeated event throws before the variable
      // is overwritten.
      boolean eventReceiver = assignOperator.getAnnotations()
          .hasAnnotation(ActorAnnotation.EVENT_RECEIVER.getKey());
      // Track the event receiver token, if present.
      if (eventReceiver) {
        // May throw for event token re-use
        handleEventReceiverToken(continueAt, continuationValue, bindings);
      }

      /* Apply the return in the parent scope to the provided assignment + indices */
      final Value.Assignment valueAssignment;
      if (assignOperator.hasIndices()) {
        // Index expressions are evaluated in the given context at the time of assignment.
        Value[] indices = assignOperator.getIndices(EvalPath.init(), appianScriptContext);
        valueAssignment = continuationValue.assign(assignOperator.getAnnotations(), assignment,
            operator, indices);
      } else {
        valueAssignment = continuationValue.assign(assignOperator.getAnnotations(), assignment,
            operator, new Value[] {});
      }
      bindings.setValue(valueAssignment, continueAt, appianScriptContext);
    }
    // Advances by one even when IGNORE skipped the assignment.
    return continueAt + 1;
  }

  /** Creates a Session from the invoking user's session record (locale at index 2, time zone at index 3). */
  static Session sessionForInvokingUser(com.torneno.core.data.Record invokingUserSession) {
    // Expects strings at positions 2 and 3. An unrecognised time zone falls back to GMT.
    Locale initiatorLocale =
        LocaleRepository.getLocale(
            (String) invokingUserSession.getAtIndex(2));
    ImmutableTimeZone initiatorTimeZone =
        ImmutableTimeZone.getTimeZoneOrGMT(
            (String) invokingUserSession.getAtIndex(3));
    return new SessionImpl(initiatorLocale, initiatorTimeZone);
  }

  /**
   * Dereferences and verifies that statement value is valid. A null {@code valueBeforeDereference}
   * will cause {@code NULL_VALUE} to be used.
   *
   * @param valueBeforeDereference value before calling Value::dereference().
   * @param statementIndex of the statement being dereferenced
   * @param actorDefinitionUuid used in the exception message
   * @return dereferenced value
   * @throws AutoscaledProcessInvalidReactionException if a value is a ReactionTree
   * @throws AutoscaledProcessInvalidProjectionException if a value is a Projection
   */
  static Value validateStatementValue(
      Value valueBeforeDereference, int statementIndex, String actorDefinitionUuid) {
    // A null input, or a value whose type is null after dereferencing, becomes NULL_VALUE.
    Value value =
        valueBeforeDereference != null ? valueBeforeDereference.dereference() : ValueDataStrategy.NULL_VALUE;
    Type type = value.getType();
    value = type != null ? value : ValueDataStrategy.NULL_VALUE;

    Object storageValue = value.getValue();
    // Reactions and projections are rejected as statement results. The index is reported
    // one-based, so statementIndex 0 becomes element 1.
    if (storageValue instanceof ReactionTree) {
      throw new AutoscaledProcessInvalidReactionException(
          "Unexpected reaction of type ["
              + value.getType()
              + "] in statement list of ["
              + actorDefinitionUuid
              + "] at element "
              + (statementIndex + 1)
              + " (based at 1)", statementIndex + 1);
    } else if (storageValue instanceof Projection) {
      throw new AutoscaledProcessInvalidProjectionException(
          "Unexpected projection of type ["
              + value.getType()
              + "] in statement list of ["
              + actorDefinitionUuid
              + "] at element "
              + (statementIndex + 1)
              + " (based at 1)", statementIndex + 1);
    }

    return value;
  }

  /** Returns {@code snapshotAnnotation}'s value or null */
  static String snapshot(Annotation snapshotAnnotation) {
    // A null annotation, a null value or an empty string all give null.
    if (snapshotAnnotation != null) {
      Value specifiedSnapshotValue = snapshotAnnotation.getAnnotation();
      if (specifiedSnapshotValue != null) {
        String specifiedSnapshot = (String) specifiedSnapshotValue.getValue();
        if(specifiedSnapshot != null && !specifiedSnapshot.isEmpty()) {
          return specifiedSnapshot;
        }
      }
    }
    return null;
  }

  /**
   * Uses the administrator service context, not the invoking user's.
   */
  static GlobalizationService getGlobalizationService() {
    return ServiceLocator.getGlobalizationService(
        ServiceLocator.getAdministratorServiceContext());
  }
}
