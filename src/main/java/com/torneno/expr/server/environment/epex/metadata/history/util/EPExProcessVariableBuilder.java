/*
 * Rebuilds a process variable value by replaying its recorded assignments in order.
 * applyValueAssignments takes the first assignment as the initial value and casts it to that
 * assignment's declared type. It then passes each later assignment through applyAssignment, which
 * picks plain assignment, concatenation or arithmetic by operator token, optionally on an indexed
 * part, and casts the result back to the initial type. A dropped assignment ends the replay with
 * an exception instead of a partial value.
 */
package com.torneno.expr.server.environment.epex.metadata.history.util;

import com.torneno.core.expr.Lex;
import com.torneno.core.expr.ValueArithmetic;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAssignmentEventDroppedException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.history.EPExHistoryAssignment;

import java.util.List;

/**
 * Utility for applying {@link EPExHistoryAssignment} updates to build up
 * an updated {@link Value} from a list of assignments.
 */
public final class EPExProcessVariableBuilder {

  private EPExProcessVariableBuilder() {
  }

  /**
   * Applies a list of value assignments given an initial value, and stops at the specified node
   *
   * @param processVariableAssignments list of node level assignments
   * @param specifiedNodeUuid          first index of list of assignments will be the pv initialization, which is not related to a node assignment
   * @return value at the starting point until we reach the node specified
   */
  public static Value<?> applyValueAssignments(List<EPExHistoryAssignment> processVariableAssignments,
      String specifiedNodeUuid, Session session, boolean applyAll) {
    // A null or empty list gives the untyped Value.getNull(), not a null of any declared type.
    if (processVariableAssignments == null || processVariableAssignments.isEmpty()) {
      return Value.getNull();
    }

    EPExHistoryAssignment pvInitializationAssignment = processVariableAssignments.get(0);
    // Every later step builds on the initial value, so a dropped initialization makes the whole
    // value unrecoverable.
    if (pvInitializationAssignment.isDropped()) {
      throw new AutoscaledProcessAssignmentEventDroppedException();
    }

    Value<?> pvInitializationValue = pvInitializationAssignment.getVal();
    // This declared type is the top-level type that every later step is cast back to.
    Type<?> pvInitializationType = Type.getType(pvInitializationAssignment.getDeclaredTypeId());
    Value<?> result = castValueToType(pvInitializationValue, pvInitializationType, session);

    // This early return also means that when applyAll is false, specifiedNodeUuid is non-empty by
    // the time the loop calls equals on it.
    if (processVariableAssignments.size() == 1 || (Strings.isNullOrEmpty(specifiedNodeUuid) && !applyAll)) {
      return result;
    }

    boolean processedSpecifiedNode = false;

    // Starts at 1 because index 0 is the initialization already handled above.
    for (int i = 1; i < processVariableAssignments.size(); i++) {
      EPExHistoryAssignment currentAssignment = processVariableAssignments.get(i);

      // Assignments before the specified node are applied, then its contiguous run, and the first
      // assignment from another node after that run stops the replay. Example: runtime UUIDs
      // [init, A, B, B, C] with B specified apply A, B, B and return before C.
      if (!applyAll) {
        boolean isAssignmentFromSpecifiedNode = specifiedNodeUuid.equals(currentAssignment.getNodeRuntimeUuid());

        if (isAssignmentFromSpecifiedNode) {
          processedSpecifiedNode = true;
        }

        if (processedSpecifiedNode && !isAssignmentFromSpecifiedNode) {
          return result;
        }
      }

      // This check comes after the stop test, so a dropped assignment past the stopping point does
      // not throw.
      if (currentAssignment.isDropped()) {
        throw new AutoscaledProcessAssignmentEventDroppedException();
      }

      result = applyAssignment(currentAssignment.getOperator(), currentAssignment.getVal(), currentAssignment.getIndices(), result,
          pvInitializationType, session);
    }

    return result;
  }

  public static Value<?> applyAssignment(String operator, Value<?> rightOperand, Value<String>[] indices, Value<?> topLevelValue, Type<?> topLevelType, Session session) {
    // Lex.Token is an enum here (its constants are switch labels below), so an unknown operator
    // name throws IllegalArgumentException.
    Lex.Token operatorToken = Lex.Token.valueOf(operator);
    Value<?> result;

    if (operatorToken.equals(Lex.Token.ASSIGN)) {
      result = handleAssignment(rightOperand, topLevelValue, indices, session, topLevelType);
    } else if (operatorToken.equals(Lex.Token.ASSIGN_CONCAT)) {
      result = handleConcatAssignment(rightOperand, topLevelValue, indices, session, topLevelType);
    } else {
      result = applyArithmeticOperator(topLevelValue, rightOperand, indices, operatorToken, session);
    }

    // Casting once more keeps the result at the initialization's declared type whatever the
    // operator produced.
    return castValueToType(result, topLevelType, session);
  }

  private static Value<?> handleAssignment(
      Value<?> rightOperand,
      Value<?> topLevelValue,
      Value<String>[] indices,
      Session session,
      Type<?> castTo
  ) {
    // With indices, only the addressed part of the current value is replaced; without them, the
    // right operand becomes the whole new value.
    if (indices != null) {
      return topLevelValue.update(session, rightOperand, indices);
    } else {
      return castValueToType(rightOperand, castTo, session);
    }
  }

  private static Value<?> handleConcatAssignment(
      Value<?> rightOperand,
      Value<?> topLevelValue,
      Value<String>[] indices,
      Session session,
      Type<?> castTo
  ) {
    // Indexed concatenation reads the addressed part, concatenates onto it, then writes the result
    // back into the full value.
    Value<?> selected = indices != null ? topLevelValue.select(indices, session) : topLevelValue;
    Value<?> result = applyConcatOperator(selected, rightOperand, castTo, session);
    return indices != null ? topLevelValue.update(session, result, indices) : result;
  }

  private static Value<?> applyArithmeticOperator(
      Value<?> topLevelValue,
      Value<?> rightOperand,
      Value<String>[] indices,
      Lex.Token operatorToken,
      Session session
  ) {
    // The null check covers the whole current value, not the selected part.
    checkNullOperands(topLevelValue, rightOperand);
    Value<?> selected = indices != null ? topLevelValue.select(indices, session) : topLevelValue;

    Value<?> result;
    switch (operatorToken) {
      case ASSIGN_PLUS:
        result = ValueArithmetic.assignPlus(selected, rightOperand, session);
        break;
      case ASSIGN_MINUS:
        result = ValueArithmetic.assignMinus(selected, rightOperand, session);
        break;
      case ASSIGN_DIVIDE:
        result = ValueArithmetic.assignDivide(selected, rightOperand, session);
        break;
      case ASSIGN_MULTIPLY:
        result = ValueArithmetic.assignMultiply(selected, rightOperand, session);
        break;
      case ASSIGN_POWER:
        result = ValueArithmetic.assignPower(selected, rightOperand, session);
        break;
      default:
        // ASSIGN and ASSIGN_CONCAT are handled before this method, so any other token ends up
        // here.
        throw new AutoscaledProcessRuntimeException("Cannot apply, operator unknown: " + operatorToken);
    }

    return indices != null ? topLevelValue.update(session, result, indices) : result;
  }

  private static Value<?> applyConcatOperator(Value<?> selectedIndex, Value<?> rightOperand, Type<?> topLevelType, Session session) {
    // String or array concatenation is chosen by the top-level type, not by the type of the
    // selected part.
    return topLevelType == Type.STRING
        ? ValueArithmetic.assignConcatString(selectedIndex, rightOperand, session)
        : ValueArithmetic.assignConcatArray(selectedIndex, rightOperand, session);
  }

  private static Value<?> castValueToType(Value<?> value, Type<?> type, Session session) {
    return type.cast(value, session);
  }

  public static void checkNullOperands(Value<?> leftOperand, Value<?> rightOperand) {
    // Either null operand throws, so arithmetic on an unset variable fails the rebuild.
    if (Value.isNull(leftOperand) || Value.isNull(rightOperand)) {
      throw new AutoscaledProcessRuntimeException("Error rebuilding process variables, at least one of the operands was null");
    }
  }
}
