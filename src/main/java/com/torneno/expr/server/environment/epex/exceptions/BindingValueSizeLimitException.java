package com.torneno.expr.server.environment.epex.exceptions;

/** A configured value size limit outside the bounds that the driver accepts. */
public class BindingValueSizeLimitException extends AutoscaledProcessIllegalArgumentRuntimeException {
  public BindingValueSizeLimitException(int limitKb, int minKb, int maxKb) {
    // Example: 500, 1, 400 gives "Value size limit of 500 kb is outside the bounds [1, 400] kb".
    super("Value size limit of " + limitKb + " kb is outside the bounds [" + minKb + ", " + maxKb + "] kb");
  }
}
