package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives each configuration class's one instance. The start hands its settings here first
 * ({@link #setSettings}), so that they override the configurations' resources.
 */
public final class ConfigurationFactory {
  private static final Map<Class<?>, AbstractConfiguration> CONFIGURATIONS = new ConcurrentHashMap<>();
  /**
   * Volatile, so every thread sees the settings of the latest setSettings.
   */
  private static volatile Properties settings = new Properties();

  private ConfigurationFactory() {}

  /** Takes the start's settings; configurations made before are made again from them. */
  public static void setSettings(Properties startSettings) {
    // A copy, so later changes to the caller's properties do not reach the configurations.
    settings = (Properties) startSettings.clone();
    // Instances already handed out keep their old values. Only later lookups see the new settings.
    CONFIGURATIONS.clear();
  }

  public static Properties getSettings() {
    return settings;
  }

  public static <T extends AbstractConfiguration> T getConfiguration(Class<T> type) {
    // Not computeIfAbsent: making a configuration may initialize its class, which may ask for another one.
    AbstractConfiguration configuration = CONFIGURATIONS.get(type);
    if (configuration == null) {
      AbstractConfiguration made = create(type);
      // When two threads make a configuration at once, the first one stored wins and the other is
      // dropped, so all callers get the same instance.
      configuration = CONFIGURATIONS.putIfAbsent(type, made);
      configuration = configuration == null ? made : configuration;
    }
    return type.cast(configuration);
  }

  private static AbstractConfiguration create(Class<?> type) {
    try {
      Constructor<?> constructor = type.getDeclaredConstructor();
      // Lets configuration classes keep a non-public no-argument constructor.
      constructor.setAccessible(true);
      return (AbstractConfiguration) constructor.newInstance();
    } catch (InvocationTargetException e) {
      // Reports the constructor's own exception as the cause, not the reflective wrapper.
      throw new IllegalStateException("Cannot create " + type.getName(), e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + type.getName(), e);
    }
  }
}
