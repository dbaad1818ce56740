package com.torneno.expr.lor;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.tree.LiteralObjectReference;

/**
 * Turns the text of a literal object reference {@code #"..."} into the reference, for the kinds of
 * object it knows; the parser asks each registered resolver in turn.
 */
public interface LiteralObjectReferenceResolver {
  /** The reference of the stored form, or null when it is not one of this resolver's. */
  LiteralObjectReference resolveFromStoredForm(TokenText source, String storedForm);

  /** The reference of the id form, or null when it is not one of this resolver's. */
  LiteralObjectReference resolveFromIdForm(TokenText source, Id id);
}
