/*
 * Holds an assignment's value tree and its index trees as one body, with the value at position 0
 * and the indices after it. eval reads body[0] as the value and the rest as index values, and
 * hands them, with the annotations, name and operator, to the value's assign to get the result.
 * getIndices evaluates the index trees alone. The copying constructors used by withCastType and
 * withChildren carry the annotations, name, operator and index count over unchanged.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Optional;

/**
 * An assignment statement, {@code @annotations name[index]...: value} (or {@code <<} to append): its
 * body is the value then the indices; it evaluates to the value as an {@link Value.Assignment} of the name,
 * which the bindings then store.
 */
public class AssignOperator extends Tree {
  private final AnnotationList annotations;
  private final Id variable;
  private final Lex.Token operator;
  /**
   * Kept apart from the body so that getIndices knows to read body[1] through body[indexCount].
   */
  private final int indexCount;

  public AssignOperator(TokenText source, AnnotationList annotations, Id variable, Lex.Token operator, Tree value,
      Tree[] indices) {
    super(null, null, source, concat(value, indices));
    // A null annotation list becomes an empty one, so getAnnotation can call into it without a
    // null check.
    this.annotations = annotations == null ? AnnotationList.valueOf() : annotations;
    this.variable = variable;
    this.operator = operator;
    this.indexCount = indices.length;
  }

  private AssignOperator(AssignOperator copy, Type castType) {
    super(copy, castType);
    this.annotations = copy.annotations;
    this.variable = copy.variable;
    this.operator = copy.operator;
    this.indexCount = copy.indexCount;
  }

  private AssignOperator(AssignOperator copy, Tree[] body) {
    super(copy, body);
    this.annotations = copy.annotations;
    this.variable = copy.variable;
    this.operator = copy.operator;
    this.indexCount = copy.indexCount;
  }

  private static Tree[] concat(Tree value, Tree[] indices) {
    // For value v and indices [i, j] the body is [v, i, j]; with no indices it is just [v].
    Tree[] body = new Tree[indices.length + 1];
    body[0] = value;
    System.arraycopy(indices, 0, body, 1, indices.length);
    return body;
  }

  public AnnotationList getAnnotations() {
    return annotations;
  }

  public Optional<Annotation> getAnnotation(ActorAnnotation annotation) {
    return Optional.ofNullable(annotations.getAnnotationOrNull(annotation.getKey()));
  }

  public Id getVariable() {
    return variable;
  }

  public Lex.Token getOperator() {
    return operator;
  }

  public boolean hasIndices() {
    return indexCount > 0;
  }

  /** The values of the indices the statement assigns at. */
  public Value[] getIndices(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Tree[] body = getBody();
    Value[] indices = new Value[indexCount];
    for (int i = 0; i < indexCount; i++) {
      // Each index uses its place in the body, after the value at 0, as its eval path position.
      indices[i] = body[i + 1].eval(evalPath.addPosition(i + 1), context);
    }
    return indices;
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returns this when the cast type is unchanged, so no copy is made.
    return sameCastType(castType) ? this : new AssignOperator(this, castType);
  }

  @Override
  public Tree withChildren(Tree[] body) {
    return new AssignOperator(this, body);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Copies out body[1..], so assign gets only the index values; with no indices it gets an empty
    // array.
    return body[0].assign(annotations, variable, operator, Arrays.copyOfRange(body, 1, body.length));
  }
}
