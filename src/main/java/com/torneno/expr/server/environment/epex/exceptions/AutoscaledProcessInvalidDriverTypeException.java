/*
 * Reports an invalid driver type with a message, optionally passing an underlying throwable up to
 * the base class.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class AutoscaledProcessInvalidDriverTypeException extends AutoscaledProcessRuntimeException {
    public AutoscaledProcessInvalidDriverTypeException(String msg) {
        super(msg);
    }

    public AutoscaledProcessInvalidDriverTypeException(String msg, Throwable t) {
        super(msg, t);
    }
}
