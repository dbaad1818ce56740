package com.torneno.expr.server.environment.epex.logging;

/** The DynamoDB failures that are logged without sensitive data. */
public enum DynamoDbErrorType {
  MISSING_KEY_ADD_AND_GET_ERROR,
  NON_EXISTENT_CREATED_TABLE,
  TABLE_CREATE,
  TABLE_WAIT_ON_CREATE,
  TIME_TO_LIVE_UPDATE,
  WRITE_FAILED_CONDITION_CHECK
}
