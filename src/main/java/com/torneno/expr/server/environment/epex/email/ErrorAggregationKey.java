/*
 * Identifies one aggregated error by node definition UUID and error message; equality compares
 * both fields.
 */
package com.torneno.expr.server.environment.epex.email;

public record ErrorAggregationKey(String nodeDefinitionUuid, String errorMessage) {

}
