package com.torneno.expr.server.environment.epex.logging;

import org.apache.log4j.Logger;

/** Logs the publishing of process metadata without the metadata: the process's runtime uuid and the exception class. */
public final class ProcessMetadataNonSensitiveLogger {
  private static final Logger LOG = Logger.getLogger(ProcessMetadataNonSensitiveLogger.class);

  private ProcessMetadataNonSensitiveLogger() {}

  /**
   * Only the throwable's class is logged, not its message, and a null throwable adds nothing. The
   * uuid is written as given, without formatUuidOrNull.
   */
  public static void nsErrorProcessMetadataSend(String processRuntimeUuid, Throwable t) {
    LOG.error("Could not send the metadata of process " + processRuntimeUuid
        + (t == null ? "" : " (" + t.getClass().getName() + ")"));
  }
}
