package com.torneno.redisson;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

/**
 * The one Redisson client of the server, connected to the Redis that the settings name
 * (resource {@code conf/redis.properties}, key {@code address}), made when first asked for.
 */
public final class RedissonClientManager {
  private static final RedissonClientManager INSTANCE = new RedissonClientManager();

  private volatile RedissonClient client;

  private RedissonClientManager() {}

  public static RedissonClientManager getInstance() {
    return INSTANCE;
  }

  /**
   * Double-checked locking: the volatile field lets callers skip the lock once the client exists,
   * and only the first caller under the lock makes it.
   */
  public RedissonClient getClient() {
    if (client == null) {
      synchronized (this) {
        if (client == null) {
          Config config = new Config();
          // Keys and values go to Redis as plain strings.
          config.setCodec(StringCodec.INSTANCE);
          config.useSingleServer().setAddress(ConfigurationFactory.getConfiguration(RedisSettings.class).getAddress());
          client = Redisson.create(config);
        }
      }
    }
    return client;
  }

  /** Shuts the client down, if one was made; the next one asked for is made anew. */
  public synchronized void shutdown() {
    // This holds the same lock as the making in getClient, so a shutdown never overlaps a
    // creation.
    if (client != null) {
      client.shutdown();
      client = null;
    }
  }

  /** The Redis server's settings. */
  public static class RedisSettings extends AbstractConfiguration {
    public RedisSettings() {
      super("conf.redis", false);
    }

    public String getAddress() {
      return getString("address", "redis://localhost:6379");
    }
  }
}
