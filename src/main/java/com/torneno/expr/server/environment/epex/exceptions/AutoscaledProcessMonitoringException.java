package com.torneno.expr.server.environment.epex.exceptions;

/** A look-up of process monitoring data (state, history) that failed; its message is shown to the user. */
public class AutoscaledProcessMonitoringException extends AutoscaledProcessRuntimeException {
  /**
   * Both fixed messages give no detail of the failure, since users read them as they stand.
   */
  private static final String QUERY_SERVICE_MESSAGE =
      "The process history could not be retrieved. Try again later.";
  private static final String DYNAMO_DB_EXPRESSION_MESSAGE =
      "The process data could not be retrieved. Try again later.";

  /**
   * The message goes to the user as given, so it should be fit for a user to read.
   */
  public AutoscaledProcessMonitoringException(String msg) {
    super(msg);
  }

  /** The history query service failed. */
  public static AutoscaledProcessMonitoringException createGenericQueryServiceException() {
    return new AutoscaledProcessMonitoringException(QUERY_SERVICE_MESSAGE);
  }

  /** A query of the process data store failed. */
  public static AutoscaledProcessMonitoringException createGenericDynamoDbExpressionException() {
    return new AutoscaledProcessMonitoringException(DYNAMO_DB_EXPRESSION_MESSAGE);
  }
}
