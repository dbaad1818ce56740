package com.torneno.core.expr.portable;

import java.util.ArrayList;
import java.util.List;

/** Reads the id form of a literal object reference: names separated by dots, each after its uuid in braces. */
public final class PortableLiteralObjectReferenceFactory {
  private PortableLiteralObjectReferenceFactory() {}

  /**
   * The segments of the id form's key, split at the dots that no backslash escapes; with
   * {@code unescape} the escaping backslashes are taken out of the segments. Null for null.
   */
  public static String[] parseLiteralObjectReferenceIntoSegments(String key, boolean unescape) {
    if (key == null) {
      return null;
    }
    List<String> segments = new ArrayList<>();
    StringBuilder segment = new StringBuilder();
    for (int i = 0; i < key.length(); i++) {
      char c = key.charAt(i);
      // A backslash takes the next character as is; a trailing backslash has none and stays.
      // a\.b.c gives a.b and c with unescape, a\.b and c without.
      if (c == '\\' && i + 1 < key.length()) {
        if (!unescape) {
          segment.append(c);
        }
        segment.append(key.charAt(++i));
      } else if (c == '.') {
        segments.add(segment.toString());
        segment.setLength(0);
      } else {
        segment.append(c);
      }
    }
    // The last segment is always added: an empty key gives one empty segment, and "a." gives "a"
    // and "".
    segments.add(segment.toString());
    return segments.toArray(new String[0]);
  }

  /** The uuid in braces at the start of the segment, or null when it starts with none. */
  public static String getUuidFromSegment(String segment) {
    if (segment == null || !segment.startsWith("{")) {
      return null;
    }
    int close = segment.indexOf('}');
    // The text between the first braces: "{abc}x" gives "abc"; with no closing brace, null.
    return close < 0 ? null : segment.substring(1, close);
  }
}
