package com.torneno.core.expr;

/** How {@code Value.update} treats indices past the end of a list: EPEx extends the list with nulls. */
public enum UpdateMode {
  /**
   * The only mode: indices past the end pad the list with nulls.
   */
  EPEX
}
