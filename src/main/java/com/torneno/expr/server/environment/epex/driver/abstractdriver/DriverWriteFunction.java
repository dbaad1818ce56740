/*
 * Package-private callback that performs one write and returns its mutation result.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

@FunctionalInterface
interface DriverWriteFunction {
    <T> MutateResponse write(DriverWriteRequest<T> request);
}
