/*
 * Declares one factory call that builds an actor definition from its uuid, annotations, parent and
 * child definition uuids, parameter signature and annotations, statements, static scope, an
 * optional invocation suffix and content. How these are combined is left to the implementation.
 */
package com.torneno.expr.server.environment.epex.services;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;

import java.util.Optional;

/** Creates actor definitions. */
public interface ActorDefinitionFactory {
  ActorDefinition createActorDefinition(String uuid, AnnotationList annotations, String parentActorDefinitionUuid,
      String[] childActorDefinitionUuids, Id[] parameterSignature, AnnotationList[] parameterAnnotations,
      boolean isStatement, Tree[] statements, StaticScope staticScope, Optional<String> optionalInvocationSuffix,
      ImmutableDictionary content);
}
