/*
 * Compression error, built either from a caller's message or from a wrapped cause.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class AutoscaledProcessCompressionException extends AutoscaledProcessRuntimeException {

  public AutoscaledProcessCompressionException(String msg) {
    super(msg);
  }

  /**
   * Keeps the cause under a fixed message.
   */
  public AutoscaledProcessCompressionException(Throwable cause) {
    super("Error occurred while attempting to compress an object", cause);
  }

}
