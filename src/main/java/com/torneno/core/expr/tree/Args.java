package com.torneno.core.expr.tree;

import com.torneno.core.expr.Tree;

/** The arguments of a call: their trees and, for each, its keyword or null when positional. */
public class Args {
  private final Tree[] trees;
  private final String[] keywords;

  /**
   * The arrays are parallel, with keywords[i] naming trees[i]. Both are kept as given, not copied.
   */
  public Args(Tree[] trees, String[] keywords) {
    this.trees = trees;
    this.keywords = keywords;
  }

  public Tree[] getTrees() {
    return trees;
  }

  public String[] getKeywords() {
    return keywords;
  }
}
