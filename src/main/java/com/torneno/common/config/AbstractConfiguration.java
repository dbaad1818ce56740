package com.torneno.common.config;

import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings read from the properties resource that the bundle names (bundle {@code conf.epex} is
 * the resource {@code conf/epex.properties}); a key {@code <bundle>.<key>} in the start's settings
 * (see {@link ConfigurationFactory#setSettings}) overrides the resource's {@code <key>}. A missing
 * or unreadable value gives the caller's default.
 */
public abstract class AbstractConfiguration {
  private final String resourceBundle;
  private final boolean reloadable;
  /**
   * volatile so that after a reload, readers on other threads see the new set. Each read sees one
   * whole set, never a mix of old and new.
   */
  private volatile Properties properties;

  protected AbstractConfiguration(String resourceBundle, boolean reloadable) {
    this.resourceBundle = resourceBundle;
    this.reloadable = reloadable;
    // Loaded in the constructor, so an unreadable resource fails construction with
    // UncheckedIOException.
    this.properties = load();
  }

  private Properties load() {
    Properties loaded = new Properties();
    String resource = resourceBundle.replace('.', '/') + ".properties";
    try (InputStream in = AbstractConfiguration.class.getClassLoader().getResourceAsStream(resource)) {
      // A missing resource is no error: every key then comes from the settings or from the
      // caller's default.
      if (in != null) {
        loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read " + resource, e);
    }
    String prefix = resourceBundle + ".";
    Properties settings = ConfigurationFactory.getSettings();
    for (String name : settings.stringPropertyNames()) {
      // Only one level below the bundle is taken: conf.epex.a overrides a, but conf.epex.a.b is
      // ignored.
      if (name.startsWith(prefix) && name.indexOf('.', prefix.length()) < 0) {
        loaded.setProperty(name.substring(prefix.length()), settings.getProperty(name));
      }
    }
    return loaded;
  }

  /** Reads the settings again, when this configuration is reloadable. */
  public void reload() {
    if (reloadable) {
      // The whole set is replaced at once, with the start's settings read again too. A
      // configuration that is not reloadable does nothing here, and onReload is not called.
      properties = load();
      onReload();
    }
  }

  /** Called after the settings were read again. */
  protected void onReload() {
  }

  public String getString(String key, String defaultValue) {
    String value = properties.getProperty(key);
    // A blank value counts as unset, and values are trimmed: " 5 " reads as "5".
    return value == null || value.isBlank() ? defaultValue : value.trim();
  }

  public int getInt(String key, int defaultValue) {
    try {
      // The default passes through its string form, so a missing key parses it back. A value that
      // is not a number gives the default.
      return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** The key's integer when it is positive, else the default. */
  public int getPositiveInt(String key, int defaultValue) {
    int value = getInt(key, defaultValue);
    // 0 and negative values give the default, as does a value that is not a number.
    return value > 0 ? value : defaultValue;
  }

  public long getLong(String key, long defaultValue) {
    try {
      return Long.parseLong(getString(key, String.valueOf(defaultValue)));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public double getDouble(String key, double defaultValue) {
    try {
      return Double.parseDouble(getString(key, String.valueOf(defaultValue)));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key, null);
    // Anything but "true", in any case, reads as false; "yes" and "1", for example, both read as
    // false.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }
}
