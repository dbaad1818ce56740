/*
 * Wraps plain Java values as typed values by pairing each value with its type id from
 * AppianTypeLong.
 */
package com.torneno.type.util;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.sql.Timestamp;

/** Makes typed values of plain Java values. */
public final class TypedValues {
  private TypedValues() {}

  public static TypedValue tvString(String value) {
    return new TypedValue(AppianTypeLong.STRING, value);
  }

  /**
   * The array is stored as given, not copied, and TypedValue's equals compares its elements.
   */
  public static TypedValue tvStrings(String[] values) {
    return new TypedValue(AppianTypeLong.LIST_OF_STRING, values);
  }

  public static TypedValue tvTimestamp(Timestamp value) {
    return new TypedValue(AppianTypeLong.TIMESTAMP, value);
  }
}
