/*
 * Scope-store error for a native DynamoDB AttributeValue of an unexpected type.
 */
package com.torneno.expr.server.environment.epex.exceptions;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

public class ScopeStoreNativeTypeException extends ScopeStoreRuntimeException {

  public ScopeStoreNativeTypeException(AttributeValue value) {
    // Appends value.type().name(), so value must be non-null.
    super("Native storage type has unexpected AttributeValue.Type." + value.type().name());
  }
}
