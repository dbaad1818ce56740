/*
 * Static log calls for driver failures that write operation kinds, byte sizes, partitions, scope
 * uuids and exception class names, but no stored values.
 */
package com.torneno.expr.server.environment.epex.logging;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.exceptions.BindingValueSizeException;

import java.util.List;
import java.util.UUID;

import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

/** Logs driver failures without the data involved: only kinds, sizes and exception classes. */
public final class DriverNonSensitiveLogger {
  private static final Logger LOG = Logger.getLogger(DriverNonSensitiveLogger.class);

  private DriverNonSensitiveLogger() {}

  /**
   * The throwable must not be null, since its class name is read.
   */
  public static void nsErrorDriverOperationFailed(DriverOperationFailureType type, Throwable t) {
    LOG.error("Driver operation " + type + " failed with " + t.getClass().getName());
  }

  /**
   * The message gives only the two byte counts, for example "Value of 2048 bytes exceeds the limit
   * of 1024 bytes".
   */
  public static void nsErrorBindingValueSizeException(DataProtocolKey key, long numBytes, long limitBytes) {
    LOG.error("Value of " + numBytes + " bytes exceeds the limit of " + limitBytes + " bytes");
  }

  /**
   * Unpacks the exception into the overload above, so both calls write the same message.
   */
  public static void nsErrorBindingValueSizeException(BindingValueSizeException e) {
    nsErrorBindingValueSizeException(e.getKey(), e.getActualSizeBytes(), e.getExpectedMaxBytes());
  }

  /**
   * Limits are in kilobytes, and the bracketed range is written as given.
   */
  public static void nsWarnBindingValueSizeLimitException(int limitKb, int minKb, int maxKb) {
    LOG.warn("Configured value size limit " + limitKb + " kb is outside [" + minKb + ", " + maxKb + "] kb");
  }

  public static void nsErrorDriverCommitFailed(TopicPartition partition, Throwable t) {
    LOG.error("Driver commit on partition " + partition + " failed with " + t.getClass().getName());
  }

  /**
   * Both uuid lists are written with List.toString, for example "[a, b]", followed by the
   * partition as topic-number.
   */
  public static void nsErrorDriverCommitScopeMismatch(List<UUID> committedScopes, List<UUID> referencedScopes,
      TopicPartition partition) {
    LOG.error("Committed data for scopes " + committedScopes + " but found references to " + referencedScopes
        + " on partition " + partition);
  }
}
