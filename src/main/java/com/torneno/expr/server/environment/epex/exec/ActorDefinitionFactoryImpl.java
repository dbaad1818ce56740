/*
 * Stateless factory: createActorDefinition passes all eleven arguments unchanged and in the same
 * order to a new ActorDefinitionImpl, which it returns as the ActorDefinition.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.services.ActorDefinitionFactory;

import java.util.Optional;

/**
 * Implementation of an ActorDefinitionFactory.
 */
public final class ActorDefinitionFactoryImpl implements ActorDefinitionFactory {

  /**
   * Builds a fresh definition on every call; nothing is validated or defaulted here, so null or
   * empty inputs reach the implementation as given.
   */
  @Override
  public ActorDefinition createActorDefinition(
          String uuid,
          AnnotationList annotations,
          String parentActorDefinitionUuid,
          String[] childActorDefinitionUuids,
          Id[] parameterSignature,
          AnnotationList[] parameterAnnotations,
          boolean isStatement,
          Tree[] statements,
          StaticScope staticScope,
          Optional<String> optionalInvocationSuffix,
          ImmutableDictionary content
  ) {
    // Argument order must match the ActorDefinitionImpl constructor, since neighbouring parameters
    // share types (uuid and parentActorDefinitionUuid are both String) and a swap would still
    // compile.
    return new ActorDefinitionImpl(
            uuid,
            annotations,
            parentActorDefinitionUuid,
            childActorDefinitionUuids,
            parameterSignature,
            parameterAnnotations,
            isStatement,
            statements,
            staticScope,
            optionalInvocationSuffix,
            content
    );
  }

}
