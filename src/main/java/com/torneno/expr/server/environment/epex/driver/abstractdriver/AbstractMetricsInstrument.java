/*
 * Base class for driver components that report metrics. It requires a non-null storage domain,
 * takes its metrics prefix from that domain, and fetches the DriverMetricsCollector from the
 * application context.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.metrics.DriverMetricsCollector;

import java.util.Objects;

public abstract class AbstractMetricsInstrument {
    protected final StorageDomain storageDomain;

    protected AbstractMetricsInstrument(StorageDomain storageDomain) {
        this.storageDomain = Objects.requireNonNull(storageDomain);
    }

    protected String getMetricsPrefix() {
        return storageDomain.getMetricsPrefix();
    }

    /**
     * The collector is looked up again on every call and never kept in a field.
     */
    public final DriverMetricsCollector getMetrics() {
        return (DriverMetricsCollector) ApplicationContextHolder.getBean(DriverMetricsCollector.class);
    }
}
