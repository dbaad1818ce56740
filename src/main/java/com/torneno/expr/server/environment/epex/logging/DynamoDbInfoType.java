package com.torneno.expr.server.environment.epex.logging;

/** The DynamoDB events that are logged without sensitive data. */
public enum DynamoDbInfoType {
  TABLE_EXISTS,
  TABLE_DOES_NOT_EXIST
}
