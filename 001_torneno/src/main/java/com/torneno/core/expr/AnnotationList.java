package com.torneno.core.expr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The annotations of a statement or value, such as {@code @local}; immutable. */
public final class AnnotationList implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final String LOCAL = "local";

  private final String[] annotations;

  private AnnotationList(String[] annotations) {
    this.annotations = annotations;
  }

  public static AnnotationList valueOf(String... annotations) {
    return new AnnotationList(annotations.clone());
  }

  public int size() {
    return annotations.length;
  }

  public String get(int index) {
    return annotations[index];
  }

  /** These annotations without {@code @local}. */
  public AnnotationList withoutLocalAnnotation() {
    List<String> kept = new ArrayList<>();
    for (String annotation : annotations) {
      if (!LOCAL.equalsIgnoreCase(annotation)) {
        kept.add(annotation);
      }
    }
    return new AnnotationList(kept.toArray(new String[0]));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AnnotationList other && Arrays.equals(other.annotations, annotations);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(annotations);
  }

  @Override
  public String toString() {
    return Arrays.toString(annotations);
  }
}
