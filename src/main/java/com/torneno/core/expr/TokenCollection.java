package com.torneno.core.expr;

import java.util.ArrayList;
import java.util.List;

/** The source texts of an expression's trees, in the order the trees add them. */
public class TokenCollection {
  /**
   * Keeps insertion order and duplicates; add never checks.
   */
  private final List<TokenText> tokens = new ArrayList<>();

  public void add(TokenText token) {
    tokens.add(token);
  }
}
