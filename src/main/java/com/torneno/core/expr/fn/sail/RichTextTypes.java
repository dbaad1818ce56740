package com.torneno.core.expr.fn.sail;

import com.torneno.core.expr.portable.Type;

import java.util.Collections;
import java.util.Set;

/**
 * The types of rich text components, which a translation string keeps as components rather than
 * text. This server defines no interface component types, so the set is empty.
 */
public class RichTextTypes {
  public Set<Type<?>> richTextTypes() {
    // Immutable and empty: no type counts as a rich text component, and adding to it throws.
    return Collections.emptySet();
  }
}
