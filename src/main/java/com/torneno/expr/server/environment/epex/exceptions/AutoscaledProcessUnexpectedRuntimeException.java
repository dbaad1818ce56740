/*
 * Wraps any unexpected throwable raised while an EPEx process runs, under one fixed message.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class AutoscaledProcessUnexpectedRuntimeException extends AutoscaledProcessRuntimeException {
    public AutoscaledProcessUnexpectedRuntimeException(Throwable cause) {
        super("Unexpected exception occurred during execution of EPEx process.", cause);
    }
}
