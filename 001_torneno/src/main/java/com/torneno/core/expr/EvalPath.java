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
    int[] next = Arrays.copyOf(positions, positions.length + 1);
    next[positions.length] = position;
    return new EvalPath(next);
  }

  @Override
  public String toString() {
    return Arrays.toString(positions);
  }
}
