package com.torneno.expr.server.environment.epex;

import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessNullArgumentRuntimeException;

/** Argument and state checks that fail with EPEx's own exceptions. */
public final class EPExPreconditions {
  private EPExPreconditions() {}

  /**
   * Throws with the message as given when the expression is false.
   */
  public static void checkArgument(boolean expression, String message) {
    if (!expression) {
      throw new AutoscaledProcessIllegalArgumentRuntimeException(message);
    }
  }

  /** Throws when the expression is false, with the message and the cause. */
  public static void checkArgument(boolean expression, String message, Throwable cause) {
    if (!expression) {
      throw new AutoscaledProcessIllegalArgumentRuntimeException(message, cause);
    }
  }

  /** Throws when the expression is false, with the message formatted from the template and arguments. */
  public static void checkArgument(boolean expression, String messageTemplate, Object... args) {
    if (!expression) {
      // Formats only on failure, so passing arguments is cheap when the check holds; a template
      // that doesn't fit its arguments throws IllegalFormatException instead.
      throw new AutoscaledProcessIllegalArgumentRuntimeException(String.format(messageTemplate, args));
    }
  }

  /** Throws when the expression is false, with the message formatted from the template and arguments. */
  public static void checkState(boolean expression, String messageTemplate, Object... args) {
    if (!expression) {
      throw new AutoscaledProcessIllegalStateRuntimeException(String.format(messageTemplate, args));
    }
  }

  /**
   * Returns the value so it can be checked inline; the exception carries only the name.
   */
  public static <T> T requireNonNullEPEx(T value, String name) {
    if (value == null) {
      throw new AutoscaledProcessNullArgumentRuntimeException(name);
    }
    return value;
  }
}
