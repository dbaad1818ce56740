package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.expr.server.environment.epex.binding.EPExDataTypeEvolutionHandler;
import com.torneno.expr.server.environment.epex.binding.StaticScope;

import java.util.List;
import java.util.Optional;

/**
 * An actor definition: a block of statements (or an expression), its parameters and annotations, the
 * names it declares (its static scope), and where it stands among its parent and child definitions. A
 * top level (outer) actor definition, a process model, has no parent.
 */
public interface ActorDefinition {
  String getParentActorDefinitionUuid();

  List<String> getChildActorDefinitionUuid();

  AnnotationList getAnnotations();

  String getUuid();

  List<Id> getParameterSignature();

  List<AnnotationList> getParameterAnnotations();

  /** The unnamed value of the annotation of the key, if the definition has it. */
  Optional<Value> getAnnotationValue(String key);

  /**
   * The unnamed value of the annotation, if the definition has it.
   */
  Optional<Value> getAnnotationValue(ActorAnnotation a);

  /** The value of the annotation under the name given, if the definition has it. */
  Optional<Value> getAnnotationValue(ActorAnnotation a, String keyValue);

  /**
   * Whether the definition carries the annotation at all, with or without a value.
   */
  boolean hasAnnotation(ActorAnnotation a);

  /** Whether the definition is an outer one (a process model): it has no parent. */
  boolean isOuter();

  /**
   * Whether the definition is a block of statements rather than a single expression.
   */
  boolean isStatement();

  List<Tree> getStatements();

  ImmutableDictionary getMap();

  Domain getDefaultDomain();

  StaticScope getStaticScope();

  /** The version suffix that the actors it requests are invoked with, when it sets one. */
  Optional<String> getInvocationSuffix();

  /** The definition as expression text, marking the statement it continues at. */
  String toExpressionString(int continueAt);

  /**
   * The flags choose whether comments and child definitions are printed, and indent leads the
   * lines.
   */
  String toExpressionString(int continueAt, String indent, boolean includeComments, boolean includeChildren);

  /** Fails when a parameter annotated as required is missing, null or empty among the parameters. */
  void validateRequiredProcessVariables(ImmutableDictionary params);

  /** The parameters cast to their declared types, or empty when none needed a cast. */
  Optional<ImmutableDictionary> cast(ImmutableDictionary params, EPExDataTypeEvolutionHandler dataTypeEvolutionHandler,
      Session session);
}
