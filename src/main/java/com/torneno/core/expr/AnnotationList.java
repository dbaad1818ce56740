package com.torneno.core.expr;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.annotations.AnnotationValidity;
import com.torneno.core.expr.portable.Type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/** The annotations of a statement or value, such as {@code @local}; immutable. */
public final class AnnotationList implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final String LOCAL = "local";

  private final Annotation[] annotations;

  private AnnotationList(Annotation[] annotations) {
    // The array is kept as given. Every factory here passes a fresh one.
    this.annotations = annotations;
  }

  public static AnnotationList valueOf(String... annotations) {
    // Each key becomes an annotation with no values.
    return new AnnotationList(Arrays.stream(annotations).map(a -> new Annotation(a, null)).toArray(Annotation[]::new));
  }

  public static AnnotationList of(Annotation... annotations) {
    // The clone keeps later changes to the caller's array out.
    return new AnnotationList(annotations.clone());
  }

  /** The annotations of their stored form, a list of annotation records. */
  public static AnnotationList fromStorageValue(Record[] records) {
    if (records == null) {
      // No records give an empty list.
      return valueOf();
    }
    return new AnnotationList(Arrays.stream(records)
        .map(r -> new Annotation((String) r.getAtIndex(0), (ImmutableDictionary) r.getAtIndex(1)))
        .toArray(Annotation[]::new));
  }

  public int size() {
    return annotations.length;
  }

  public String get(int index) {
    return annotations[index].getKey();
  }

  /** The annotation of the key, or null when there is none. */
  public Annotation getAnnotationOrNull(String key) {
    for (Annotation annotation : annotations) {
      // Case is ignored. With repeated keys, the first one wins.
      if (annotation.getKey().equalsIgnoreCase(key)) {
        return annotation;
      }
    }
    return null;
  }

  /** The actor annotation's annotation, or null when there is none. */
  public Annotation getAnnotationOrNull(com.torneno.core.expr.annotations.ActorAnnotation annotation) {
    return getAnnotationOrNull(annotation.getKey());
  }

  /** The annotation of the key, if there is one. */
  public Optional<Annotation> getAnnotation(String key) {
    return Optional.ofNullable(getAnnotationOrNull(key));
  }

  public boolean hasAnnotation(String key) {
    return getAnnotationOrNull(key) != null;
  }

  /** These annotations without {@code @local}. */
  public AnnotationList withoutLocalAnnotation() {
    return without(LOCAL);
  }

  /** These annotations without that of the key. */
  public AnnotationList without(String key) {
    List<Annotation> kept = new ArrayList<>();
    for (Annotation annotation : annotations) {
      // Every annotation matching the key, ignoring case, is dropped; the rest keep their order.
      if (!key.equalsIgnoreCase(annotation.getKey())) {
        kept.add(annotation);
      }
    }
    return new AnnotationList(kept.toArray(new Annotation[0]));
  }

  public static AnnotationList withoutLocalAnnotation(AnnotationList annotationList) {
    // No list gives an empty one.
    return annotationList == null ? valueOf() : annotationList.withoutLocalAnnotation();
  }

  /** Fails when an annotation is not one the validity allows. */
  public void validateAgainst(AnnotationValidity validity) {
    for (Annotation annotation : annotations) {
      // This stops at the first annotation not allowed, naming its key.
      if (!validity.allows(annotation.getKey())) {
        throw new IllegalArgumentException("Annotation @" + annotation.getKey() + " is not valid on " + validity);
      }
    }
  }

  /** The stored form: a list of annotation records. */
  public Record[] toStorageValue() {
    // The field order, key then dictionary, must match what fromStorageValue reads.
    return Arrays.stream(annotations)
        .map(a -> new Record(Type.ANNOTATION, new Object[] {a.getKey(), a.getDictionary()}))
        .toArray(Record[]::new);
  }

  /** The annotations as the parser reads them, each followed by the separator. */
  public String toExpressionString(String separator) {
    StringBuilder sb = new StringBuilder();
    for (Annotation annotation : annotations) {
      // The separator follows every annotation, the last too: "@a @b(value: 1) ".
      sb.append(annotation.toExpressionString()).append(separator);
    }
    return sb.toString();
  }

  /** The annotations as the parser reads them, separated by spaces (and ending with one when asked). */
  public String toExpressionString(boolean trailingSpace) {
    String s = toExpressionString(" ");
    // Only the final space is cut. An empty list stays empty.
    return trailingSpace || s.isEmpty() ? s : s.substring(0, s.length() - 1);
  }

  @Override
  public boolean equals(Object o) {
    // Order matters, and so does key case.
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
