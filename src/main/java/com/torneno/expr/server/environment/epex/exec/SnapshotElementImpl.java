package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.binding.SnapshotElement;

import java.util.Objects;

/**
 * Equality and hashCode come from the record components: the assignment value and the statement
 * index.
 */
record SnapshotElementImpl(Value.Assignment value, int statementIndex) implements SnapshotElement {
  private static final Value[] EMPTY_INDICES = new Value[0];

  @Override
  public Value.Assignment getValue() {
    return value;
  }

  @Override
  public int getStatementIndex() {
    return statementIndex;
  }

  @Override
  public String toString() {
    return value + " @ " + statementIndex;
  }

  /**
   * Returns true if this snapshot element has the same assignment target (LHS)
   * as the other. These are:
   *  ASSIGNMENT (a[0], a, a[1], a[2],...) - treat absence of indices as an empty array
   *  PREFIX ([b.a, b.a.b], [c.a[1], c.a]) - Same id; const indices must be identical, index lists might not be
   * 
   * @param other the other snapshot element to compare against
   * @return boolean indicating if two assignment target LHS are "comparable", meaning that the two assignments
   * might overwrite each other.
   */
  @Override
  public boolean hasSameAssignmentTarget(SnapshotElement other) {
    final Id id = value.getId();
    final Id otherId = other.getValue().getId();

    // Different ids never conflict, whatever their indices are.
    if (!Objects.equals(id, otherId)) {
      return false;
    }

    Value[] indices = value.getIndices();
    Value[] otherIndices = other.getValue().getIndices();

    // [a == a.b], [a.b == a] all satisfy the condition
    if ((indices == null || indices.length == 0) && (otherIndices == null || otherIndices.length == 0)) {
      // This traps the case where [0] == null
      return true;
    }

    // Null indices are treated as empty, so a bare target matches any indexed target with the same
    // id. For example, a and a[1] conflict, because zero indices are compared.
    indices = indices == null ? EMPTY_INDICES : indices;
    otherIndices = otherIndices == null ? EMPTY_INDICES : otherIndices;

    // Only the shared prefix is compared. a[1] and a[1][2] conflict; a[1] and a[2] do not.
    final int compareAtLength = Math.min(indices.length, otherIndices.length);

    // Check indices for the minimum length of both
    for (int i = 0; i < compareAtLength; ++i) {
      if (!Objects.equals(indices[i], otherIndices[i])) {
        return false;
      }
    }

    return true;
  }
}
