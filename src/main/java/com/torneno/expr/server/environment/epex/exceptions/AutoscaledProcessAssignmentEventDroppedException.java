package com.torneno.expr.server.environment.epex.exceptions;

/*
 * Used to indicate when a value assignment event was dropped.
 */
public class AutoscaledProcessAssignmentEventDroppedException extends AutoscaledProcessRuntimeException {
    /**
     * Takes no arguments, so every instance carries the same fixed message.
     */
    public AutoscaledProcessAssignmentEventDroppedException() {
        super("Assignment event was dropped");
    }
}
