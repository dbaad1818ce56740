/*
 * Implements a public expression function that reports whether groups exist, given group ids. eval
 * first runs validateInputValues, which accepts null, an integer or group scalar or list, or a
 * list of variants whose non-null entries are integer or group scalars, and rejects anything else
 * with an error code. A null input returns false. Otherwise every id is checked through the
 * extended group service, and null ids count as missing. The result keeps the input's shape: a
 * list input gives a list of booleans, and a scalar gives one boolean.
 */
package com.torneno.expr.server.people;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBound;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

@ResourceBound(ResourceBoundCategory.K_ENGINE)
public class DoesGroupExist extends PublicFunction {

  private static final long serialVersionUID = 1L;
  public static final String FN_NAME = "doesGroupExist";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final Type[] SUPPORTED_SCALAR_TYPES = new Type[] {Type.INTEGER, Type.GROUP};
  private static final Type[] SUPPORTED_LIST_TYPES = new Type[]{Type.LIST_OF_INTEGER, Type.LIST_OF_GROUP};

  /**
   * Queried once for each non-null id. It is marked transient, so it is not part of the serialized
   * form of this function.
   */
  private final transient ExtendedGroupService egs;
  private static final String[] KEYWORDS = new String[] { "groupId" };
  private static final int KEYWORD_LENGTH = KEYWORDS.length;


  public DoesGroupExist(ExtendedGroupService egs) {
    this.egs = egs;
    // Registers the single "groupId" keyword, whose count KEYWORD_LENGTH caps the number of
    // arguments in validateInputValues.
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    final Value currValue = validateInputValues(value);
    // A null argument short-circuits to a scalar false without calling the service.
    if (Value.isNull(currValue)) {
    	return Value.FALSE;
    }
    List<Integer> results = new ArrayList<>();
		
    // The shape is read before the cast below, because that cast turns scalars and lists alike
    // into an Integer array.
    final boolean isList = currValue.getType().isListType();
    final Integer[] groupIds = Type.LIST_OF_INTEGER.castStorage(currValue, context.getSession());
    for (final Integer groupId: groupIds) {
		// Null entries, for example from a variant list such as {5, null}, give false without a
		// service lookup.
		if (groupId == null) {
			results.add((Integer) Value.FALSE.getValue());
		} else {
	    	final Boolean groupexists = egs.doesGroupExist(Long.valueOf(groupId));
			results.add(groupexists ? (Integer) Value.TRUE.getValue() : (Integer) Value.FALSE.getValue());
		}
    }
    // For a list, results line up with the input order; for example {5, null, 9}, where only group
    // 5 exists, gives [true, false, false]. For a scalar, only the first result is returned.
    return isList ? Type.LIST_OF_BOOLEAN.valueOf(results.toArray(new Integer[0])) : Type.BOOLEAN.valueOf(results.get(0));
  }
  
  /**
   * Returns the unwrapped runtime value of the single argument once its count and type are
   * accepted; otherwise it throws.
   */
  private Value validateInputValues(Value[] value) throws ExpressionRuntimeException {
  	  // With no arguments the error is "missing parameter"; with more than one keyword's worth, it
  	  // is "too many parameters" and includes the count.
  	  if (value.length == 0) {
  	  	throw new AppianRuntimeException(ErrorCode.DOES_GROUP_EXIST_MISSING_PARAMETER);
  	  }
	  if (value.length > KEYWORD_LENGTH) {
		throw new AppianRuntimeException(ErrorCode.DOES_GROUP_EXIST_TOO_MANY_PARAMETERS, value.length);
	  }
	  final Value inputValue = value[0].getRuntimeValue();
	  // Null and supported types pass through unchanged
	  if (Value.isNull(inputValue) || Type.isOneOf(inputValue.getType(), SUPPORTED_LIST_TYPES) || Type.isOneOf(inputValue.getType(), SUPPORTED_SCALAR_TYPES)) {
		return inputValue;
	  }
	  // A list of variants is accepted only if every non-null entry has a supported scalar type
	  if (Type.LIST_OF_VARIANT.equals(inputValue.getType())) {
		final Value[] variants = (Value[])inputValue.getValue();
			// Null variants are skipped, and the first entry of another type stops the scan; its
			// type name goes into the error.
			final Optional<Value> invalidType = Arrays.stream(variants).filter(variant -> variant != null 
				&& ! Type.isOneOf(variant.getType(), SUPPORTED_SCALAR_TYPES)).findFirst();
		if (invalidType.isPresent()) {
			throw new AppianRuntimeException(ErrorCode.DOES_GROUP_EXIST_INVALID_PARAMETER_TYPE, invalidType.get().getType().getTypeName());
		}
		return inputValue;
	  }
	  // Any other type, such as a string, is rejected with its type name.
	  throw new AppianRuntimeException(ErrorCode.DOES_GROUP_EXIST_INVALID_PARAMETER_TYPE, inputValue.getType().getTypeName());
	  
  }
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // Excludes this function from portal evaluation environments.
    return EvaluationEnvironmentType.UNSUPPORTED_IN_PORTALS;
  }

}
