package com.torneno.expr.server;

import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.function.Function;

/**
 * Converts between portable values and server TypedValues in both directions; the reverse is a
 * plain Function, so it cannot throw the checked InvalidTypeException.
 */
public interface ServerAPIConverter {
  /**
   * Converts a portable {@link Value} to a server Expression API {@link TypedValue}.
   *
   * @param coreValue The portable {@link Value} which is to be converted.
   * @return The converted {@link TypedValue}.
   */
  TypedValue valueToTypedValue(Value coreValue) throws InvalidTypeException;

  /**
   * Provides a function to convert a {@link TypedValue} to a portable {@link Value}.
   *
   * @return A function that returns a portable {@link Value} equivalent of a given {@link TypedValue}.
   */
  Function<TypedValue, Value<?>> toCore();
}
