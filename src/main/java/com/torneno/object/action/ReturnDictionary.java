/*
 * Builds the dictionary values that report a reaction's outcome: each builder fills an
 * insertion-ordered map with the success flag first, then wraps it as a dictionary value.
 */
package com.torneno.object.action;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a reaction returns: whether it succeeded, with its result or its error's message. */
public final class ReturnDictionary {
  /**
   * Callers read a returned dictionary by these key names.
   */
  public static final String SUCCESS = "success";
  public static final String RESULT = "result";
  public static final String ERROR = "error";

  private ReturnDictionary() {}

  public static Value<ImmutableDictionary> returnSuccess(Value result) {
    Map<String, Value> map = new LinkedHashMap<>();
    map.put(SUCCESS, Type.getBooleanValue(true));
    // A success dictionary has no error key.
    map.put(RESULT, result);
    return Type.DICTIONARY.valueOf(ImmutableDictionary.of(map));
  }

  public static Value<ImmutableDictionary> returnError(String message) {
    Map<String, Value> map = new LinkedHashMap<>();
    map.put(SUCCESS, Type.getBooleanValue(false));
    // An error dictionary has no result key, and its message is wrapped as a text value.
    map.put(ERROR, Type.STRING.valueOf(message));
    return Type.DICTIONARY.valueOf(ImmutableDictionary.of(map));
  }
}
