package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The keyword parameters of a function: built with the parameters' names in order, it gives them
 * to the function as its keywords, and reads a call's values by name, checking the required ones.
 */
public final class KeywordedFunctionHelper {
  private final Function function;
  private final String[] keywords;
  private final Set<String> requiredNotNull;

  private KeywordedFunctionHelper(Function function, String[] keywords, Set<String> requiredNotNull) {
    this.function = function;
    this.keywords = keywords;
    this.requiredNotNull = requiredNotNull;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The call's values by parameter name; throws when there are more values than parameters or a required one is null. */
  public KeywordedParamMap toKeywordedMap(Value[] values) {
    // Fewer values than keywords is allowed: the missing ones stay unset and read as not given.
    if (values.length > keywords.length) {
      throw new ExpressionRuntimeException(ErrorCode.WRONG_NUMBER_OF_PARAMETERS,
          function.getClass().getSimpleName(), requiredNotNull.size(), keywords.length, values.length);
    }
    Map<String, Value> byName = new HashMap<>();
    for (int i = 0; i < values.length; i++) {
      // Values bind by position: the i-th value goes to the i-th keyword, in the order the builder
      // added them.
      byName.put(keywords[i], values[i]);
    }
    for (String keyword : keywords) {
      // A required parameter that was not given is checked too, since byName yields null for it.
      if (requiredNotNull.contains(keyword) && Value.isNull(byName.get(keyword))) {
        throw new ExpressionRuntimeException(ErrorCode.REQUIRED_PARAMETER_NULL, function.getClass().getSimpleName(), keyword);
      }
    }
    return new KeywordedParamMap(byName);
  }

  /** The parameters, in order, as the builder is given them. */
  public static final class Builder {
    private final List<String> keywords = new ArrayList<>();
    private final Set<String> requiredNotNull = new HashSet<>();

    private Builder() {}

    /** A parameter that every call must give a value that is not null. */
    public Builder requiredNotNull(String keyword) {
      // The order of builder calls is the parameter order; a keyword added twice takes two
      // positions, and the later value wins on read.
      keywords.add(keyword);
      requiredNotNull.add(keyword);
      return this;
    }

    /** A parameter that a call may leave out or give null. */
    public Builder optional(String keyword) {
      keywords.add(keyword);
      return this;
    }

    /** The helper of the function, whose keywords it sets. */
    public KeywordedFunctionHelper build(Function function) {
      String[] names = keywords.toArray(new String[0]);
      // Sets the function's keywords, so building twice for one function replaces them.
      function.setKeywords(names);
      // The required set is copied, so later builder calls do not change a built helper.
      return new KeywordedFunctionHelper(function, names, Set.copyOf(requiredNotNull));
    }
  }

  /** A call's values by parameter name. */
  public static final class KeywordedParamMap {
    private final Map<String, Value> values;

    private KeywordedParamMap(Map<String, Value> values) {
      this.values = values;
    }

    /** The value as a list of text, or null when it is not given or null. */
    public String[] getListOfStringCastStorage(String keyword, AppianScriptContext context) {
      Value value = values.get(keyword);
      return Value.isNull(value) ? null : Type.LIST_OF_STRING.castStorage(value, context);
    }

    /** The value as a list of integers, or null when it is not given or null. */
    public Integer[] getListOfIntCastStorage(String keyword, AppianScriptContext context) {
      Value value = values.get(keyword);
      return Value.isNull(value) ? null : Type.LIST_OF_INTEGER.castStorage(value, context);
    }

    /** The value as it was given, or a null value when it is not given. */
    public Value getValue(String keyword) {
      Value value = values.get(keyword);
      // A parameter not given reads as a null value of the null type, never as Java null.
      return value == null ? Type.NULL.nullValue() : value;
    }

    /** The value as text; null when it is not given or null. */
    public String getString(String keyword) {
      return getStringOrNull(keyword);
    }

    /** The value as text, or null when it is not given or null. */
    public String getStringOrNull(String keyword) {
      Value value = values.get(keyword);
      // Casts with the default session, not the caller's context.
      return Value.isNull(value) ? null : Type.STRING.castStorage(value, DefaultSession.getDefaultSession());
    }

    /** The value as a boolean, or the default when it is not given or null. */
    public boolean getBoolean(String keyword, boolean defaultValue) {
      Value value = values.get(keyword);
      if (Value.isNull(value)) {
        return defaultValue;
      }
      Integer flag = Type.BOOLEAN.castStorage(value, DefaultSession.getDefaultSession());
      // Boolean storage is an integer: any non-zero is true, and a cast that yields null is false,
      // not the default.
      return flag != null && flag != 0;
    }
  }

  /** A keyword parameter given a value that the function cannot use. */
  public static class KeywordedParameterException extends ScriptException {
    public KeywordedParameterException(String message) {
      super(message);
    }
  }
}
