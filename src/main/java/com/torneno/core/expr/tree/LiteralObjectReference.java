package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;

/**
 * A literal reference {@code #"..."} to a design object, known by its uuid. It is written in one of
 * two forms: its stored form, a prefix naming the kind of object followed by the uuid (such as
 * {@code #"ts_uuid"}), or its id form, the object's domain and names (such as
 * {@code #"ts!{setUuid}Set name.{stringUuid}Text"}), where each name follows its uuid in braces
 * and the dots, braces and backslashes of a name are escaped by a backslash.
 */
public abstract class LiteralObjectReference extends Tree {
  public static final String TRANSLATION_STRING_PREFIX = "ts_";
  public static final String TRANSLATION_VARIABLE_PREFIX = "tv_";

  /**
   * Backslash is escaped as well, so unescapeName can tell an escaping backslash from one in the
   * name.
   */
  private static final String ESCAPED = "\\.{}";

  private final String uuid;

  protected LiteralObjectReference(
      EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree[] body, String uuid) {
    super(lexicalEvalPath, lexicalContext, source, body);
    this.uuid = uuid;
  }

  protected LiteralObjectReference(LiteralObjectReference copy, Type castType) {
    super(copy, castType);
    this.uuid = copy.uuid;
  }

  protected LiteralObjectReference(LiteralObjectReference copy, Tree[] body) {
    super(copy, body);
    this.uuid = copy.uuid;
  }

  public String getUuid() {
    return uuid;
  }

  /** The id form of the reference. */
  public abstract Id asId();

  /** The stored form of the reference, or null when the object it names does not exist. */
  public abstract String asStoredForm();

  public abstract String asStoredFormWithoutValidation();

  /** The key under which the use of this kind of reference is counted. */
  public abstract String getMetricKey();

  /** The id of the reference: its id form. */
  public Id getId() {
    return asId();
  }

  /** Whether the reference may be called with arguments: {@code #"..."(args)}. */
  public boolean allowsConstruction() {
    return false;
  }

  /** The call of the reference with the arguments; only for references that allow construction. */
  public Tree buildInvocation(Args args) {
    // By default a call always throws, so callers check allowsConstruction first.
    throw new UnsupportedOperationException(asStoredFormWithoutValidation() + " cannot be called");
  }

  /** The name with a backslash before each of its dots, braces and backslashes. */
  public static String escapeName(String name) {
    if (name == null) {
      // Null passes through as null.
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (char c : name.toCharArray()) {
      // "a.b" becomes "a\.b" and "x\y" becomes "x\\y".
      if (ESCAPED.indexOf(c) >= 0) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /** The name with the backslashes that escape its characters taken out. */
  public static String unescapeName(String name) {
    if (name == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // A backslash keeps whatever character follows it, so "a\.b" gives "a.b". A lone backslash
      // at the end is kept as it is.
      if (c == '\\' && i + 1 < name.length()) {
        c = name.charAt(++i);
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
