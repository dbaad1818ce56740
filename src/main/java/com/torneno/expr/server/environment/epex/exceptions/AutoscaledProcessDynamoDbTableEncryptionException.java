/*
 * Table-encryption error with a caller message; it extends AutoscaledProcessException from the
 * autoscale API, not the local runtime base.
 */
package com.torneno.expr.server.environment.epex.exceptions;

import com.torneno.autoscale.api.process.exceptions.AutoscaledProcessException;

public class AutoscaledProcessDynamoDbTableEncryptionException extends AutoscaledProcessException {

  public AutoscaledProcessDynamoDbTableEncryptionException(String msg) {
    super(msg);
  }
}
