/*
 * Registers three reactions for deleting, cancelling and bulk-cancelling elastic processes. The
 * imported configurations provide their collaborators. Deletion is authorized through
 * ProcessAuthorizer with the current security context and then sent through ActorRequestService.
 * Both cancel reactions share the CancelAutoscaleProcess bean, and the bulk variant also uses
 * ControlSignalManager.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.services.ActorRequestService;
import com.torneno.expr.server.environment.epex.services.CancelAutoscaleProcess;
import com.torneno.expr.server.fn.BulkCancelElasticProcessesReaction;
import com.torneno.expr.server.fn.CancelElasticProcessesReaction;
import com.torneno.expr.server.fn.DeleteElasticProcessesReaction;
import com.torneno.security.auth.SecurityContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Reactions from the EPEx Metadata functional area.
 */
@Configuration
@Import({
  // Each import supplies one or more of the services injected below, including the authorizer,
  // control signals, actor requests and cancellation.
  EPExMetadataFunctionServicesSpringConfig.class,
  EPExControlSignalSpringConfig.class,
  ActorRequestServiceSpringConfig.class,
  EPExCancelSpringConfig.class
})
public class EPExReactionsSpringConfig {

  // This is the only reaction here that takes the authorizer and security context provider.
  @Bean
  public DeleteElasticProcessesReaction deleteElasticProcessesReaction(
          ProcessAuthorizer processAuthorizer,
          SecurityContextProvider securityContextProvider,
          ActorRequestService actorRequestService) {
    return new DeleteElasticProcessesReaction(processAuthorizer, securityContextProvider, actorRequestService);
  }

  // Single cancel depends only on CancelAutoscaleProcess, the same bean the bulk reaction uses.
  @Bean
  public CancelElasticProcessesReaction cancelElasticProcessesReaction(
      final CancelAutoscaleProcess cancelAutoscaleProcess
  ) {
    return new CancelElasticProcessesReaction(cancelAutoscaleProcess);
  }

  // Adds ControlSignalManager on top of the shared cancel service.
  @Bean
  public BulkCancelElasticProcessesReaction bulkCancelElasticProcessesReaction(
      final CancelAutoscaleProcess cancelAutoscaleProcess,
      final ControlSignalManager controlSignalManager
  ) {
    return new BulkCancelElasticProcessesReaction(cancelAutoscaleProcess, controlSignalManager);
  }

}
