/*
 * Provides one Spring bean, an ActorRequestEvaluableContinuationFactory built as a no-argument
 * ActorRequestEvaluableContinuationFactoryImpl, so other configurations can inject the factory by
 * its interface type.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactoryImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ActorRequestEvaluableSpringConfig {

  @Bean
  public ActorRequestEvaluableContinuationFactory actorRequestEvaluableContinuationFactory() {
    return new ActorRequestEvaluableContinuationFactoryImpl();
  }
}
