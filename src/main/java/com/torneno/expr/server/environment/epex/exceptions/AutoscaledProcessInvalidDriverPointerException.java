/*
 * Reports an invalid driver pointer with a message, optionally passing an underlying throwable to
 * the base class.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class AutoscaledProcessInvalidDriverPointerException extends AutoscaledProcessRuntimeException {
    public AutoscaledProcessInvalidDriverPointerException(String msg) {
        super(msg);
    }

    public AutoscaledProcessInvalidDriverPointerException(String msg, Throwable t) {
        super(msg, t);
    }
}
