/*
 * Illegal-state error about a local DynamoDB endpoint; the caller supplies the message.
 */
package com.torneno.expr.server.environment.epex.exceptions;

public class DynamoDbLocalEndpointException extends AutoscaledProcessIllegalStateRuntimeException {
  public DynamoDbLocalEndpointException(String msg) {
    super(msg);
  }
}
