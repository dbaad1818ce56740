package com.torneno.globalization;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.util.Date;
import java.util.Locale;

/** Dates as users read them: in their locale, time zone and calendar (ICU's). */
public final class BaseCalendarUtils {
  private BaseCalendarUtils() {}

  /**
   * The formatter of a date and time as the date-time picker shows it (short date, short time) in the
   * locale, the time zone (a {@code java.util.TimeZone}) and the calendar (ICU's keyword, such as gregorian).
   */
  public static DateFormat getDatetimePickerFormatter(Locale locale, java.util.TimeZone timeZone, String calendarId) {
    // The calendar keyword picks ICU's calendar system, e.g. en_US with buddhist becomes
    // en_US@calendar=buddhist.
    ULocale calendarLocale = ULocale.forLocale(locale).setKeywordValue("calendar", calendarId);
    // ICU's Calendar takes only ICU zones, so the JDK zone is looked up again by its ID.
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone.getID()), calendarLocale);
    return DateFormat.getDateTimeInstance(calendar, DateFormat.SHORT, DateFormat.SHORT, calendarLocale);
  }

  /** The date in the formatter's pattern, time zone and calendar. */
  public static String format(Date date, DateFormat format) {
    return format.format(date);
  }
}
