/*
 * Static log calls for the DynamoDB layer. Each writes enum kinds, item and key counts, part
 * counts, timings and exception class names, never stored values or keys. Most are at error or
 * info level; the upsert-type and execution-failure variants also log at debug.
 */
package com.torneno.expr.server.environment.epex.logging;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

import org.apache.log4j.Logger;

/** Logs DynamoDB events and failures without the data involved: only kinds, counts and exception classes. */
public final class DynamoDbNonSensitiveLogger {
  private static final Logger LOG = Logger.getLogger(DynamoDbNonSensitiveLogger.class);

  private DynamoDbNonSensitiveLogger() {}

  /**
   * This overload is for errors that have no exception.
   */
  public static void nsErrorDynamoDb(DynamoDbErrorType type) {
    LOG.error("DynamoDB error " + type);
  }

  /**
   * The throwable must not be null, since its class name is read.
   */
  public static void nsErrorDynamoDb(DynamoDbErrorType type, Throwable t) {
    LOG.error("DynamoDB error " + type + " with " + t.getClass().getName());
  }

  public static void nsInfoDynamoDb(DynamoDbInfoType type) {
    LOG.info("DynamoDB " + type);
  }

  /**
   * Logged at debug level only, and the type is named by getTypeName.
   */
  public static void nsDebugDynamoUpsertTypeUnsupported(Type<?> type, Throwable t) {
    LOG.debug("DynamoDB native upsert does not support type " + type.getTypeName() + ": " + t.getClass().getName());
  }

  /**
   * The count is the number of items in the batch that failed, not the number left undone.
   */
  public static void nsErrorDynamoDbBatchGetError(int numItems, Throwable t) {
    LOG.error("DynamoDB batch get of " + numItems + " items failed with " + t.getClass().getName());
  }

  public static void nsErrorDynamoDbBatchWriteError(int numItems, Throwable t) {
    LOG.error("DynamoDB batch write of " + numItems + " items failed with " + t.getClass().getName());
  }

  /**
   * Gives the unprocessed keys against those requested, for example "left 3 of 25 keys
   * unprocessed".
   */
  public static void nsInfoBatchGetIncomplete(int unprocessed, int requested) {
    LOG.info("DynamoDB batch get left " + unprocessed + " of " + requested + " keys unprocessed");
  }

  public static void nsInfoBatchWriteIncomplete(int unprocessed, int requested) {
    LOG.info("DynamoDB batch write left " + unprocessed + " of " + requested + " items unprocessed");
  }

  /**
   * Writes only the part counts, found before expected, for example "has 2 of 3 parts".
   */
  public static void nsErrorDynamoDbMultiPartMismatchPartCount(DataProtocolKey key, int expected, int found, Throwable t) {
    LOG.error("DynamoDB multi-part value has " + found + " of " + expected + " parts");
  }

  public static void nsInfoDynamoDbMultiPartMismatchPartCountRetry(DataProtocolKey key, int parts) {
    LOG.info("DynamoDB multi-part value read again for its " + parts + " parts");
  }

  public static void nsInfoDynamoTableCreated(long timeTakenMillis) {
    LOG.info("DynamoDB table created in " + timeTakenMillis + " ms");
  }

  /**
   * Of the table description, only the item count is written.
   */
  public static void nsInfoDynamoTableExists(long timeTakenMillis, DynamoDbTableDescription description) {
    LOG.info("DynamoDB table described in " + timeTakenMillis + " ms: " + description.itemCount() + " items");
  }

  public static void nsInfoUsingKVStoreConfigMap() {
    LOG.info("DynamoDB table name from the KV store configuration");
  }

  /**
   * The read flag wins over the write flag: read=false and write=true gives "write", and both
   * false gives "request". Both flags are unboxed, so neither may be null.
   */
  public static void nsWarnDynamoExecutionFailure(Boolean isRead, Boolean isWrite, Throwable t) {
    LOG.warn("DynamoDB " + (isRead ? "read" : isWrite ? "write" : "request") + " failed with "
        + t.getClass().getName());
  }

  /**
   * Same wording as the warn variant at debug level, with no debug-enabled check.
   */
  public static void nsDebugDynamoExecutionFailure(Boolean isRead, Boolean isWrite, Throwable t) {
    LOG.debug("DynamoDB " + (isRead ? "read" : isWrite ? "write" : "request") + " failed with "
        + t.getClass().getName());
  }

  /**
   * Logs only that the table name comes from the tenant id, not the id itself.
   */
  public static void nsInfoUsingTenantId() {
    LOG.info("DynamoDB table name from the tenant (site) id");
  }
}
