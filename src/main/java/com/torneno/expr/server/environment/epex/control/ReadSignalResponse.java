package com.torneno.expr.server.environment.epex.control;

import java.util.List;

/**
 * Record type that defines the output of control signal retrieval actions
 * @param bytes pertaining to the size of the read control signals.
 * @param signals that were read.
 */
public record ReadSignalResponse(long bytes, List<ControlSignal> signals) {}
