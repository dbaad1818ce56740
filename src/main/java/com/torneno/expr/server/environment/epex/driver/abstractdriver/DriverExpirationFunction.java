/*
 * Callback that performs an expiring write and returns its mutation result.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

@FunctionalInterface
public interface DriverExpirationFunction {
    <T> MutateResponse expire(DriverExpirationRequest<T> request);
}
