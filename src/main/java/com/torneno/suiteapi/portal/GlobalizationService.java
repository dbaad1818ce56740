package com.torneno.suiteapi.portal;

import java.util.Locale;

/** The site's locale settings. */
public interface GlobalizationService {
  /** The site of this server: its primary locale is US English. */
  GlobalizationService SITE = () -> () -> Locale.US;

  /**
   * With SITE, the primary locale is always Locale.US, whatever the JVM default is.
   */
  SiteLocaleSettings getSiteLocaleSettings();

  interface SiteLocaleSettings {
    Locale getPrimaryLocale();
  }
}
