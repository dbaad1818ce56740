/*
 * Wraps the cause of a failed decompression of a stored value under a fixed message marked
 * unrecoverable.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class AutoscaledProcessDecompressionException extends AutoscaledProcessRuntimeException {
  public AutoscaledProcessDecompressionException(Throwable cause) {
    super("Unrecoverable error occurred while attempting to decompress a value from the underlying data store", cause);
  }
}
