package com.torneno.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Reads localized texts from the resource bundles shipped with the code. */
public final class BundleUtils {
  private BundleUtils() {}

  public static ResourceBundle getBundle(String bundleName, Locale locale) {
    return ResourceBundle.getBundle(bundleName, locale);
  }

  /** The bundle's text for the key, with its {0}, {1}... places filled by the arguments. */
  public static String getText(ResourceBundle bundle, String key, Object... args) {
    // Unlike LocaleFormatter, apostrophes are not doubled here, so a bundle text writes '' to show
    // one. A missing key throws MissingResourceException.
    return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(args);
  }
}
