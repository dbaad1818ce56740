/*
 * Formats a timestamp as text in one of a fixed set of named formats. eval takes the timestamp and
 * a format name and rejects names not in SUPPORTED_FORMATS. It builds a date formatter from the
 * service context's locale, time zone and calendar. It then replaces that formatter's pattern with
 * one read from a resource bundle, and falls back to a built-in pattern when the bundle lacks the
 * key. getResourceKey and getFormatDefault map each format name to its bundle key and its fallback
 * pattern, so a new format must be added to SUPPORTED_FORMATS and to both switches.
 */
package com.torneno.expr.server.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.globalization.BaseCalendarUtils;
import com.torneno.services.ServiceContext;
import com.torneno.util.BundleUtils;
import com.ibm.icu.text.SimpleDateFormat;

import java.sql.Timestamp;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats the provided timestamp value into a text representation based on the format value provided.
 * <p>
 * Returns null for a null timestamp. The format value must be one of the supported formats, otherwise
 * a {@link ScriptException} is thrown. The pattern for each format is read from the resource bundle,
 * falling back to a built-in pattern when the key is missing.
 */
public class FormatTimestampInternal extends Function {
  /**
   * Identifier under which this function is exposed in the system domain.
   */
  public static final Id FN_ID = new Id(Domain.SYS, "formatTimestamp_internal");
  private static final String FORMAT_DATE_TIME_WITH_MINUTES = "DATE_TIME";
  private static final String FORMAT_DATE_TIME_WITH_MILLIS = "DATE_TIME_MS";
  private static final String FORMAT_DATE_TIME_WITH_SECONDS = "DATE_TIME_WITH_SECONDS";
  private static final String FORMAT_DATE_TIME_SHORT = "DATE_TIME_SHORT";
  private static final String FORMAT_DATE_TIME_SHORT_WITH_SECONDS = "DATE_TIME_SHORT_WITH_SECONDS";
  private static final String FORMAT_TIME_ONLY = "TIME_ONLY";
  private static final String FORMAT_DEFAULT = "DEFAULT";
  private static final String BUNDLE_NAME = "appian.system.scripting-functions.resource_appian_internal";
  /**
   * Formats eval accepts; the order here is also the order listed in the error message for an
   * unknown format.
   */
  private static final List<String> SUPPORTED_FORMATS = List.of(
      FORMAT_DATE_TIME_WITH_MINUTES,
      FORMAT_DATE_TIME_WITH_MILLIS,
      FORMAT_DATE_TIME_WITH_SECONDS,
      FORMAT_DATE_TIME_SHORT,
      FORMAT_DATE_TIME_SHORT_WITH_SECONDS,
      FORMAT_TIME_ONLY,
      FORMAT_DEFAULT);

  @Override
  public Value eval(EvalPath evalPath, Value[] v, AppianScriptContext asc) throws ScriptException {
    // Exactly two arguments are required: the timestamp and the format name.
    check(v, 2, 2);
    // A null timestamp returns null before the format name is checked, so an unsupported format
    // goes unreported in that case.
    if (v[0].isNull()) {
      return Value.getNull();
    }
    String formatName = (String) Type.STRING.castStorage(v[1], asc);
    // Matching is exact and case-sensitive, so "time_only" is rejected while "TIME_ONLY" is
    // accepted.
    if (!SUPPORTED_FORMATS.contains(formatName)) {
      throw new ScriptException(String.format("Format value must be one of: \"%s\". Received: \"%s\"",
                                                 String.join("\", \"", SUPPORTED_FORMATS),
                                                 formatName));
    }
    double date = v[0].doubleValue();
    Timestamp javaTimestamp = Cast.toTimestamp(date);

    ServiceContext sc = asc.getServiceContext();
    // The formatter carries the user's locale, time zone and calendar; applyPattern below changes
    // only its pattern and keeps those settings.
    SimpleDateFormat dateFormat = (SimpleDateFormat) BaseCalendarUtils.getDatetimePickerFormatter(
       sc.getLocale(),
       sc.getTimeZone(),
       sc.getCalendarID()
      );
    // The bundle is looked up with the script context's locale, which can differ from the service
    // context locale used by the formatter.
    ResourceBundle bundle = BundleUtils.getBundle(BUNDLE_NAME, asc.getLocale());
    String pattern;

    try {
      pattern = bundle.getString(getResourceKey(formatName));
    } catch (MissingResourceException e) {
      pattern = getFormatDefault(formatName);
    }

    dateFormat.applyPattern(pattern);

    String formattedDate = BaseCalendarUtils.format(javaTimestamp, dateFormat);

    return Type.STRING.valueOf(formattedDate);
  }

  private static String getResourceKey(String f) {
    switch (f) {
      case FORMAT_DATE_TIME_WITH_MINUTES:
        return "sysrule.grouping.formatValue.dateTimeFormat";
      case FORMAT_DATE_TIME_WITH_MILLIS:
        return "sysrule.grouping.formatValue.dateTimeMillisecondFormat";
      case FORMAT_DATE_TIME_WITH_SECONDS:
        return "sysrule.grouping.formatValue.dateTimeSecondFormat";
      case FORMAT_DATE_TIME_SHORT:
        return "sysrule.grouping.formatValue.dateTimeFormatShort";
      case FORMAT_DATE_TIME_SHORT_WITH_SECONDS:
        return "sysrule.grouping.formatValue.dateTimeSecondFormatShort";
      case FORMAT_TIME_ONLY:
        return "sysrule.grouping.formatValue.timeOnly";
      // DEFAULT, the only supported name without its own case, reaches this branch.
      default:
        return "sysrule.grouping.formatValue.dateShortTextFormat";
    }
  }

  private static String getFormatDefault(String f) {
    // Fallback patterns used when the resource string keys cannot be found.
    switch (f) {
      case FORMAT_DATE_TIME_WITH_MINUTES:
        return "MMM d, YYYY h:mm a";
      case FORMAT_DATE_TIME_WITH_MILLIS:
        return "MMM d, YYYY h:mm:ss.SSS a";
      case FORMAT_DATE_TIME_WITH_SECONDS:
        return "MMM d, YYYY h:mm:ss a";
      case FORMAT_DATE_TIME_SHORT:
        return "M/d/YYYY h:mm a";
      case FORMAT_DATE_TIME_SHORT_WITH_SECONDS:
        return "M/d/YYYY h:mm:ss a";
      case FORMAT_TIME_ONLY:
        return "h:mm a";
      // DEFAULT reaches this branch and uses the date-only fallback "MMM d, yyyy".
      default:
        return "MMM d, yyyy";
    }
  }
}
