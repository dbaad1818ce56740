package com.torneno.expr.server.environment.epex.logging;

/** The driver operations whose failures are logged without sensitive data. */
public enum DriverOperationFailureType {
  SELECT,
  SELECT_MULTIPLE,
  CONTAINS_KEY,
  INSERT,
  UPDATE,
  UPSERT,
  DELETE,
  GET_KEY_VALUE_PAIRS,
  LOAD_VALUE,
  COMMIT_DATAPROTOCOLKEY
}
