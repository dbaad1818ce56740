package com.torneno.expr.server.environment.epex.driver.inmemory;

/**
 *  The kinds of operations tracked against the driver.
 */
public enum DriverOperationType {
  /**
   * DELETE comes only from DriverDeleteOperation and INDEX only from IndexDriverOperation.
   * DefaultDriverOperation rejects DELETE.
   */
  SELECT,
  DELETE,
  UPSERT,
  INDEX
}
