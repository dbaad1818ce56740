package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.binding.SnapshotElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Static helpers only; no instances.
 */
public final class SnapshotCleanser {
  private final static Logger LOG = Logger.getLogger(SnapshotCleanser.class);

  private SnapshotCleanser() {
    // do nothing
  }

  /**
   * Removes annotations that can introduce incompatible assignments into the snapshot.
   * Namely @local, which is used for local variables that shouldn't translate to the snapshot.
   * @param snapshotElements the current set of snapshot elements
   * @return the snapshot elements if there are no elements to handle, or a transformed collection where
   * each assignment value is either the same instance as in the original input collection,
   * or is a copy of an original with an annotation removed.  The latter case will certainly be true
   * for assignments that have an @local annotation on them
   */
  public static List<SnapshotElement> removeLocalAnnotation(List<SnapshotElement> snapshotElements) {
    // Null or empty input is returned as the same reference. Otherwise a new list of the same size
    // and order is built, and the input list is left unchanged.
    if (snapshotElements == null || snapshotElements.isEmpty()) {
      return snapshotElements;
    }

    final List<SnapshotElement> newSnapshotElements = new ArrayList<>(snapshotElements.size());

    for (SnapshotElement element : snapshotElements) {
      newSnapshotElements.add(removeLocalAnnotationFromElement(element));
    }
    return newSnapshotElements;
  }

  /**
   * Copies the element if there is a @local annotation, and removes the annotation from the copy.
   * Else the input is returned as-is.
   */
  private static SnapshotElement removeLocalAnnotationFromElement(SnapshotElement element) {
    final Value.Assignment assignedValue = element.getValue();
    // Elements without @local are reused as they are, not copied.
    if (!assignedValue.hasAnnotation(ActorAnnotation.LOCAL)) {
      return element;
    }
    final Value.Assignment copyWithoutLocalAnnotation = createAssignmentWithoutLocalAnnotation(assignedValue);
    // The statement index is kept, so ordering in removeDuplicateAssignmentTargets still applies
    // to the copy.
    return new SnapshotElementImpl(copyWithoutLocalAnnotation, element.getStatementIndex());
  }

  /**
   * Copies the assignment and removes the local annotation
   */
  private static Value.Assignment createAssignmentWithoutLocalAnnotation(Value.Assignment original) {
    final AnnotationList withoutLocalAnnotation = AnnotationList.withoutLocalAnnotation(original.getAnnotations());
    // assign is called through Value. The copy keeps the original id, operator and indices and
    // changes only the annotation list.
    return ((Value) original).assign(withoutLocalAnnotation, original.getId(), original.getOperator(), original.getIndices());
  }

  /**
   * Ignores conflicting assignments that have the same assignment target (e.g. a.b[1] vs a.b).
   * Statement order is used to resolve conflicts: of two conflicting assignments the later one
   * is kept, unless only the earlier one is an ASSIGN_CONCAT, in which case the earlier one is kept.
   *  
   * @param snapshotElements the current set of snapshot elements
   * @return the number of assignments removed.  Mutates the collection to remove offending assignments.
   */
  public static int removeDuplicateAssignmentTargets(List<SnapshotElement> snapshotElements) {
    // The list must support remove(int), because conflicting elements are removed from it in
    // place.
    final int length = snapshotElements.size();
    if (length <= 1) {
      return 0;
    }

    // Elements are only flagged during the scan, so i and j keep pointing at the original
    // positions.
    final boolean[] remove = new boolean[length];
    int countRemoved = 0;

    for (int i = 0; i < length; ++i) {
      for (int j = i + 1; j < length; ++j) {
        // A later element that is already flagged is not compared again.
        if (remove[j]) {
          continue;
        }
        SnapshotElement current = snapshotElements.get(i);
        SnapshotElement compareAgainst = snapshotElements.get(j);
        if (current.hasSameAssignmentTarget(compareAgainst)) {
          final boolean currentIsConcat = Lex.Token.ASSIGN_CONCAT.equals(current.getValue().getOperator());
          final boolean compareIsConcat = Lex.Token.ASSIGN_CONCAT.equals(compareAgainst.getValue().getOperator());
          
          // Example: "a = 1" at index 0 and "a.b = 2" at index 1 conflict, and index 0 is dropped.
          // If index 0 is an ASSIGN_CONCAT and index 1 is not, index 1 is dropped instead. If both
          // are concats, the earlier one is dropped.
          if (currentIsConcat && !compareIsConcat) {
            // Compare loses
            remove[j] = true;
            ++countRemoved;
            continue;
          } else {
            // Current loses
            remove[i] = true;
            ++countRemoved;
            // Once current is flagged, it is not compared with any later element.
            break;
          }
        }
      }
    }

    // With nothing flagged, the list is left untouched and nothing is logged.
    if (countRemoved == 0) {
      return 0;
    }

    // Remove flagged elements from the end so the remaining indices stay valid

    for (int i = length - 1; i >= 0; --i) {
      if (remove[i]) {
        snapshotElements.remove(i);
      }
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("Ignored [" + countRemoved + "] assignments in snapshot due to assignment target conflicts");
    }

    return countRemoved;
  }
}
