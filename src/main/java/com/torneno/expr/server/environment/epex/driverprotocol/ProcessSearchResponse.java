package com.torneno.expr.server.environment.epex.driverprotocol;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

/**
 * A page of processes found by a search. As a value ({@link #asValue}) it is a dictionary that
 * names the driver, holds the results and the search's terms, and is what the next page's request
 * continues from; the static methods read that dictionary.
 */
public interface ProcessSearchResponse {
  /** The processes found, each a dictionary of its indexed properties. */
  List<ImmutableDictionary> getSearchResult();

  /** The bytes that the search read. */
  long sizeInBytes();

  Value<ImmutableDictionary> asValue(Locale locale);

  /**
   * Throws only when get returns null for the key.
   */
  static Value<?> getValueFromResponseOrThrowIfMissing(ImmutableDictionary response, String key) {
    Value<?> value = response.get(key);
    if (value == null) {
      throw new IllegalArgumentException("Search response has no [" + key + "]");
    }
    return value;
  }

  static String getDriverTypeFromResponseOrThrow(ImmutableDictionary response) {
    return Type.STRING.castStorage(getValueFromResponseOrThrowIfMissing(response, "driverType"), DefaultSession.getDefaultSession());
  }

  /**
   * A stored null list reads as an empty array, so callers can iterate without a null check.
   */
  static ImmutableDictionary[] getSearchResultOrThrow(ImmutableDictionary response) {
    ImmutableDictionary[] result = Type.LIST_OF_MAP.castStorage(getValueFromResponseOrThrowIfMissing(response, "searchResult"),
        DefaultSession.getDefaultSession());
    return result == null ? new ImmutableDictionary[0] : result;
  }

  /**
   * The flag is stored as an Integer: any non-zero value is true, and null is false.
   */
  static boolean getIsLastPageRetrievedOrThrow(ImmutableDictionary response) {
    Integer last = Type.BOOLEAN.castStorage(getValueFromResponseOrThrowIfMissing(response, "isLastPageRetrieved"),
        DefaultSession.getDefaultSession());
    return last != null && last != 0;
  }

  static String getModelUuidOrThrow(ImmutableDictionary response) {
    return Type.STRING.castStorage(getValueFromResponseOrThrowIfMissing(response, "modelUuid"), DefaultSession.getDefaultSession());
  }

  static String[] getDerivedStateOrThrow(ImmutableDictionary response) {
    return Type.LIST_OF_STRING.castStorage(getValueFromResponseOrThrowIfMissing(response, "derivedStates"),
        DefaultSession.getDefaultSession());
  }

  /** The error state code searched for, or null when the response has none. */
  static Integer getErrorStateCode(ImmutableDictionary response) {
    // This is optional, unlike the other terms: an absent or null entry yields null instead of
    // throwing.
    Value<?> code = response.get("errorStateCode");
    return Value.isNull(code) ? null : Type.INTEGER.castStorage(code, DefaultSession.getDefaultSession());
  }

  static Instant getStartTimeOrThrow(ImmutableDictionary response) {
    return getInstant(response, "startInclusiveTimestamp");
  }

  static Instant getEndTimeOrThrow(ImmutableDictionary response) {
    return getInstant(response, "endExclusiveTimestamp");
  }

  static String getNameSearchQueryOrThrow(ImmutableDictionary response) {
    return Type.STRING.castStorage(getValueFromResponseOrThrowIfMissing(response, "nameSearchQuery"), DefaultSession.getDefaultSession());
  }

  private static Instant getInstant(ImmutableDictionary response, String key) {
    // Timestamps are stored as K timestamps (doubles) and converted with Cast.toJavaTimestamp to
    // epoch milliseconds for the Instant.
    Double kTimestamp = Type.TIMESTAMP.castStorage(getValueFromResponseOrThrowIfMissing(response, key), DefaultSession.getDefaultSession());
    return Instant.ofEpochMilli(Cast.toJavaTimestamp(kTimestamp));
  }
}
