package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.portable.Value;

/** An assignment of a snapshot: the value assigned and the statement that assigned it. */
public interface SnapshotElement {
  Value.Assignment getValue();

  /**
   * The index of the statement that made the assignment; hasSameAssignmentTarget compares these
   * indices.
   */
  int getStatementIndex();

  /** Whether the two assignments assign the same name at indices one of which leads the other's, so overwrite each other. */
  boolean hasSameAssignmentTarget(SnapshotElement other);
}
