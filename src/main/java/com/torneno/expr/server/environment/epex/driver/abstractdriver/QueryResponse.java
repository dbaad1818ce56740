/*
 * Pairs a set of query results with a byte count.
 */
package com.torneno.expr.server.environment.epex.driver.abstractdriver;

import java.util.Set;

public record QueryResponse<T>(Set<T> value, long bytes) {}
