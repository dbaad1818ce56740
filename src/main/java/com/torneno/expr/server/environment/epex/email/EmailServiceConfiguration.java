package com.torneno.expr.server.environment.epex.email;

import com.torneno.common.config.AbstractConfiguration;

/**
 * Settings of the error e-mail digest (resource {@code conf/epex/email.properties}): when a process
 * model's digests are deferred and batched, and how many distinct node errors a digest keeps and sends.
 */
public class EmailServiceConfiguration extends AbstractConfiguration {
  public EmailServiceConfiguration() {
    super("conf.epex.email", true);
  }

  /** The window over which a model's errors are counted while its digests go out as they come. */
  public int getNormalModeWindowMinutes() {
    return getPositiveInt("normalModeWindowMinutes", 60);
  }

  /** The errors within the normal-mode window at which a model's digests start being deferred. */
  public int getNormalModeThresholdCountInclusive() {
    return getPositiveInt("normalModeThresholdCountInclusive", 5);
  }

  /** The window over which a deferred model's errors are batched into one digest. */
  public int getDeferModeWindowMinutes() {
    return getPositiveInt("deferModeWindowMinutes", 60);
  }

  /** The errors of a deferred window above which the model stays deferred. */
  public int getDeferModeThresholdCount() {
    // Unlike the other settings, this may be zero, and zero is the default: then any error in a
    // deferred window keeps the model deferred.
    return getInt("deferModeThresholdCount", 0);
  }

  /**
   * Defaults keep 50 distinct node errors but send only 10, so the send limit is normally the
   * lower one.
   */
  public int getMaxDistinctNodeErrorsToStore() {
    return getPositiveInt("maxDistinctNodeErrorsToStore", 50);
  }

  public int getMaxDistinctNodeErrorsToSend() {
    return getPositiveInt("maxDistinctNodeErrorsToSend", 10);
  }
}
