package com.torneno.process.common.util;

import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Locale;

/** The locales the site is set up in: its primary locale is the setting {@code site.primaryLocale} (en-US when unset). */
public final class EnabledLocales {
  private static final String PRIMARY_LOCALE_SETTING = "site.primaryLocale";

  private EnabledLocales() {}

  public static SiteLocaleSettings getSiteLocaleSettings() {
    // The setting must be a hyphenated tag such as en-US; underscores are not converted here,
    // unlike LocaleRepository.
    return new SiteLocaleSettings(
        Locale.forLanguageTag(ConfigurationFactory.getSettings().getProperty(PRIMARY_LOCALE_SETTING, "en-US")));
  }

  /** The site's locale settings. */
  public static final class SiteLocaleSettings {
    private final Locale primaryLocale;

    /**
     * Package-private: only EnabledLocales creates these.
     */
    SiteLocaleSettings(Locale primaryLocale) {
      this.primaryLocale = primaryLocale;
    }

    /** The locale of texts when the user's locale has none. */
    public Locale getPrimaryLocale() {
      return primaryLocale;
    }
  }
}
