package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.control.ControlFilter;
import com.torneno.services.ServiceContext;

/**
 * Cancellation task for bulk processes
 */
public record BulkAutoscaleCancelRequest (
    String modelUuid,
    ServiceContext serviceContext,
    ControlFilter controlFilter
) {}
