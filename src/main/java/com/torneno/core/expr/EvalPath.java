package com.torneno.core.expr;

import java.util.Arrays;

/** Where in an expression an evaluation stands: the positions taken from the root. */
public class EvalPath {
  private final int[] positions;

  private EvalPath(int[] positions) {
    this.positions = positions;
  }

  public static EvalPath init() {
    return new EvalPath(new int[0]);
  }

  public EvalPath addPosition(int position) {
    // The copy leaves earlier paths unchanged, so branches can share a prefix:
    // init().addPosition(2).addPosition(0) prints [2, 0].
    int[] next = Arrays.copyOf(positions, positions.length + 1);
    next[positions.length] = position;
    return new EvalPath(next);
  }

  /**
   * Tells the evaluation that its result depends on the named value of its environment, so that
   * it is evaluated again when that value changes. This server evaluates each expression once and
   * keeps no results, so there is nothing to tell.
   */
  public void propagateDiscoveryOfNewDependency(String dependency) {
  }

  @Override
  public String toString() {
    return Arrays.toString(positions);
  }
}
