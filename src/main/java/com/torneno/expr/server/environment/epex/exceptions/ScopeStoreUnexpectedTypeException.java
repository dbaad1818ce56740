/*
 * Scope-store type error with two forms: a retrieved value of unexpected DynamoDB type, or a value
 * whose size is unknown.
 */
package com.torneno.expr.server.environment.epex.exceptions;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

public class ScopeStoreUnexpectedTypeException extends ScopeStoreRuntimeException {

  public ScopeStoreUnexpectedTypeException(DataProtocolKey key, AttributeValue value) {
    super("Encountered unexpected type (" + value.type() + ") while retrieving value with key " + key);
  }

  /**
   * The message names the value's simple class name, so value must be non-null.
   */
  public ScopeStoreUnexpectedTypeException(Object value) {
    super("Size of type '" + value.getClass().getSimpleName() + "' is not known.");
  }

}
