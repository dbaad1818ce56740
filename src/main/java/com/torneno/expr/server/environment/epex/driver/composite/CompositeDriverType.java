/*
 * Describes a driver made of a primary and a secondary driver. The name joins both names with "&",
 * so "a" and "b" give "a&b"; the metric type is fixed.
 */
package com.torneno.expr.server.environment.epex.driver.composite;

import com.torneno.expr.server.environment.epex.DriverType;

public record CompositeDriverType(DriverType primaryDriverType, DriverType secondaryDriverType) implements DriverType {
    public static final String JOIN_TOKEN = "&";
    public static final String COMPOSITE_DRIVER_METRIC_TYPE = "composite";

    @Override
    public String getName() {
        return primaryDriverType.getName() + JOIN_TOKEN + secondaryDriverType.getName();
    }

    @Override
    public String getMetricType() {
        return COMPOSITE_DRIVER_METRIC_TYPE;
    }
}
