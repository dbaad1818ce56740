/*
 * Finds the groups whose name matches one given string and returns them as a list of groups.
 * validateInputValues reduces the single argument to one non-empty name. It accepts a string, a
 * one-element string list, or a one-element variant list holding a string, and maps nulls and
 * empties to a null-parameter error. eval then queries the extended group service with two
 * patterns, the raw name and a copy with wildcard characters bracketed. flatten merges the two
 * result arrays into unique ids in first-seen order. An empty list is returned when nothing
 * matches.
 */
package com.torneno.expr.server.people;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBound;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@ResourceBound(ResourceBoundCategory.K_ENGINE)
public class GroupsByName extends PublicFunction {

  public static final String FN_NAME = "groupsByName";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final ExtendedGroupService egs;
  private static final String[] KEYWORDS = new String[] { "groupName" };
  private static final int KEYWORD_LENGTH = KEYWORDS.length;

  public GroupsByName(ExtendedGroupService egs) {
    this.egs = egs;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    String groupName = validateInputValues(value);
    String groupNameEscaped = escapeWildCardsForK(groupName);

    // search with both the raw and the wildcard-escaped name,
    // then flatten the results into unique group ids
    Integer[] groupIds = flatten(egs.getGroupsByName(new String[] { groupName, groupNameEscaped }));
    // flatten returns null only when the service returned null, so both that case and zero matches
    // give an empty list of groups rather than null.
    if (groupIds != null && groupIds.length > 0) {
      return Type.LIST_OF_GROUP.valueOf(groupIds);
    } else {
      return Type.LIST_OF_GROUP.valueOf(new Integer[0]);
    }
  }

  /**
   * Walks the rows in order and adds each id to a LinkedHashSet, which drops duplicates but keeps
   * first-seen order, so raw-name matches come before escaped-name matches. For example
   * [[3,7],[7,9]] gives [3,7,9]. Each Long is narrowed with intValue.
   */
  private static Integer[] flatten(Long[][] array) {
    if (array == null) return null;
    Set<Integer> set = new LinkedHashSet<>();
    for (Long[] ary : array) {
      for (Long aLong : ary) {
        set.add(aLong.intValue());
      }
    }
    // The set is copied by hand into an array sized to its distinct-id count.
    Integer[] flatArray = new Integer[set.size()];
    int count = 0;
    for (Integer i : set) {
      flatArray[count] = i;
      count++;
    }
    return flatArray;
  }

  @Override
  public ReevaluationMetrics.Kind getMetricsKind() {
    // Reevaluation metrics count this function as a system rule.
    return ReevaluationMetrics.Kind.SYSTEM_RULE;
  }

  private String validateInputValues(Value[] value) throws ExpressionRuntimeException {
    // No arguments raises the missing-parameter code, while two or more raise a
    // ParameterCountException with expected 1, the keyword count and the actual count.
    if (value.length == 0) {
      throw new AppianRuntimeException(ErrorCode.GROUPS_BY_NAME_MISSING_PARAMETER);
    } else if (value.length > 1) {
      throw new ParameterCountException(1, KEYWORD_LENGTH, value.length);
    }
    Value inputValue = Devariant.devariant(value[0]);
    String groupName = null;
    Type type = inputValue.getType();
    // An empty list of any type is rejected first, which also guarantees that the string and
    // variant branches below always have an element at index 0.
    if (type.isListType() && inputValue.getLength() == 0) {
      throw new AppianRuntimeException(ErrorCode.GROUPS_BY_NAME_NULL_PARAMETER);
    } else if (type == Type.STRING) {
      groupName = inputValue.getValue().toString();
    } else if (type == Type.LIST_OF_STRING) {
      String[] inputValues = ((String[]) inputValue.getValue());
      // A list of more than one name is rejected with its length, so only single-element lists
      // reach the [0] read.
      checkNumberOfNames(inputValues.length);
      groupName = ((String[]) inputValue.getValue())[0];
    } else if (type == Type.LIST_OF_VARIANT) {
      Variant[] variants = (Variant[]) inputValue.getValue();
      checkNumberOfNames(variants.length);
      // The lone variant is unwrapped again. A string is taken as the name, a null leaves
      // groupName null for the check below, and any other type raises the invalid-type error.
      Value innerValue = Devariant.devariant(variants[0]);
      if (innerValue.getType() == Type.STRING) {
        groupName = (String) innerValue.getValue();
      } else if (!innerValue.isNull()) {
        throw new AppianRuntimeException(ErrorCode.GROUPS_BY_NAME_INVALID_PARAMETER_TYPE, new Object[] {type});
      }
    } else if (!inputValue.isNull() && type != Type.NULL && type != Type.LIST_OF_NULL) {
      throw new AppianRuntimeException(ErrorCode.GROUPS_BY_NAME_INVALID_PARAMETER_TYPE, new Object[] {type});
    } else {
      throw new AppianRuntimeException(ErrorCode.GROUPS_BY_NAME_NULL_PARAMETER);
    }
    // Catches both a null name left by a null variant and an empty string such as "", so the
    // service is never queried with an empty pattern.
    if (StringUtils.isEmpty(groupName)) {
      throw new AppianRuntimeException(ErrorCode.GROUPS_BY_NAME_NULL_PARAMETER);
    }
    return groupName;
  }

  private void checkNumberOfNames(int length) {
    // Only counts above one are rejected; the caller has already excluded zero.
    if (length > 1) {
      throw new AppianRuntimeException(ErrorCode.GROUPS_BY_NAME_TOO_MANY_NAMES, length );
    }
  }

  /**
   * For example "Report*[1]" becomes "Report[*][[]1[]]", so the second search pattern matches
   * those characters literally, while the raw name still lets them act as wildcards.
   */
  private String escapeWildCardsForK(String userInput) {
    //wrap each wildcard character ?, *, [ and ] in brackets so it is matched literally
    return userInput.replaceAll("([?*\\[\\]])", "[$1]");
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // Excludes this function from portal evaluation environments.
    return EvaluationEnvironmentType.UNSUPPORTED_IN_PORTALS;
  }

}
