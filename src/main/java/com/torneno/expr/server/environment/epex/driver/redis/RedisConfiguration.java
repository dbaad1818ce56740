package com.torneno.expr.server.environment.epex.driver.redis;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.expr.server.environment.epex.exceptions.BindingValueSizeLimitException;
import com.torneno.expr.server.environment.epex.logging.DriverNonSensitiveLogger;

import org.apache.log4j.Logger;

/**
 * Configuration Class for Redis Driver
 *
 */
public class RedisConfiguration extends AbstractConfiguration {

  private static final Logger LOG = Logger.getLogger(RedisConfiguration.class);

  private static final String RESOURCE_BUNDLE = "conf.epex.redis";

  private static final boolean RELOADABLE = true;

  // Value size limits for the Redis driver, in kb
  private static final int DEFAULT_VALUE_SIZE_LIMIT_KB = 100;
  private static final int MAX_VALUE_SIZE_LIMIT_KB = 100;
  private static final int MIN_VALUE_SIZE_LIMIT_KB = 1;

  private static final long KB_TO_BYTES = 1_024L;

  // Warning flag when we're using the upper or lower bound instead.
  private boolean valueSizeWarned = false;

  public RedisConfiguration() {
    super(RESOURCE_BUNDLE, RELOADABLE);
  }
  
  /**
   * Maximum accepted value upper bound, lower bound will use {@link #MIN_VALUE_SIZE_LIMIT_KB}
   * 
   * @return maximum value size accepted, in bytes
   */
  public long getValueSizeLimitBytes() {
    int valueSizeLimitKb = getInt("valueSizeLimitKb", DEFAULT_VALUE_SIZE_LIMIT_KB);

    if (inBounds(valueSizeLimitKb)) {
      return valueSizeLimitKb * KB_TO_BYTES;
    }

    valueSizeWarn(valueSizeLimitKb);
    return (valueSizeLimitKb < MIN_VALUE_SIZE_LIMIT_KB ? MIN_VALUE_SIZE_LIMIT_KB : MAX_VALUE_SIZE_LIMIT_KB) * KB_TO_BYTES;
  }

  private boolean inBounds(int valueSizeLimitKb) {
    return valueSizeLimitKb >= MIN_VALUE_SIZE_LIMIT_KB && valueSizeLimitKb <= MAX_VALUE_SIZE_LIMIT_KB;
  }

  private void valueSizeWarn(int valueSizeLimitKb) {
    if (valueSizeWarned) {
      return;
    }

    valueSizeWarned = true;
    boolean useLowerBound = valueSizeLimitKb < MIN_VALUE_SIZE_LIMIT_KB;
    
    LOG.warn(
        "Using " + (useLowerBound ? "lower" : "upper") + " bound instead defined limit.",
        new BindingValueSizeLimitException(valueSizeLimitKb, MIN_VALUE_SIZE_LIMIT_KB, MAX_VALUE_SIZE_LIMIT_KB)
    );
    DriverNonSensitiveLogger.nsWarnBindingValueSizeLimitException(valueSizeLimitKb, MIN_VALUE_SIZE_LIMIT_KB, MAX_VALUE_SIZE_LIMIT_KB);
  }

  @Override
  protected void onReload() {
    super.onReload();

    valueSizeWarned = false;
    // Try throwing the warning again now.
    int valueSizeLimitKb = getInt("valueSizeLimitKb", DEFAULT_VALUE_SIZE_LIMIT_KB);
    if (!inBounds(valueSizeLimitKb)) {
      valueSizeWarn(valueSizeLimitKb);
    }
  }
  
}
