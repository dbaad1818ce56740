/*
 * Wires bulk and single cancellation of autoscaled processes. A static daemon thread factory and a
 * static unbounded cancel request queue are shared with BulkActionHAServiceSpringConfig. This
 * gives the HA service and BulkAutoscaleActionService the same queue instance, and the processor,
 * the service and the HA executor the same thread naming. The request processor is the real
 * implementation unless its constructor throws DynamoDbLocalEndpointException, in which case a
 * no-op processor is used. CancelAutoscaleProcess sits on top, combining authorization, security
 * context, the actor request service and the bulk action service.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.binding.UserUuidTransformationHelper;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.exceptions.DynamoDbLocalEndpointException;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.services.ActorRequestService;
import com.torneno.expr.server.environment.epex.services.BulkActionHAService;
import com.torneno.expr.server.environment.epex.services.BulkAutoscaleActionService;
import com.torneno.expr.server.environment.epex.services.BulkAutoscaleCancelRequest;
import com.torneno.expr.server.environment.epex.services.BulkCancelRequestProcessor;
import com.torneno.expr.server.environment.epex.services.BulkCancelRequestProcessorImpl;
import com.torneno.expr.server.environment.epex.services.CancelAutoscaleProcess;
import com.torneno.expr.server.environment.epex.services.CancelAutoscaleProcessImpl;
import com.torneno.expr.server.environment.epex.services.NoOpBulkCancelRequestProcessor;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    EPExMetadataFunctionServicesSpringConfig.class,
    EPExControlSignalSpringConfig.class,
    EPExConfigurationSpringConfig.class,
    ActorRequestServiceSpringConfig.class,
    BulkActionHAServiceSpringConfig.class
})
public class EPExCancelSpringConfig {

  // Daemon threads do not keep the JVM alive. The name format has no placeholder, so all threads
  // from this factory carry the same name.
  static final ThreadFactory BULK_CANCEL_THREAD_FACTORY = new ThreadFactoryBuilder()
      .setDaemon(true)
      .setNameFormat("bulkAutoscaleCancellation")
      .build();

  // Static, so it lives for the whole class loader rather than one Spring context.
  // LinkedBlockingQueue without a capacity is bounded only by Integer.MAX_VALUE.
  static final BlockingQueue<BulkAutoscaleCancelRequest> CANCEL_REQUESTS = new LinkedBlockingQueue<>();

  @Bean
  public BulkCancelRequestProcessor bulkCancelRequestProcessor(
      FeatureToggleConfiguration featureToggleConfiguration,
      EPExConfiguration config,
      DriverFactory driverFactory,
      ActorRequestService actorRequestService,
      ControlSignalManager controlSignalManager) {
    // Only DynamoDbLocalEndpointException triggers the fallback. Any other exception from the
    // constructor fails creation of this bean.
    try {
      return new BulkCancelRequestProcessorImpl(
          featureToggleConfiguration,
          config,
          driverFactory,
          actorRequestService,
          BULK_CANCEL_THREAD_FACTORY,
          controlSignalManager);
    } catch (DynamoDbLocalEndpointException db) {
      // The fallback processor ignores every request, suspend and resume call.
      return new NoOpBulkCancelRequestProcessor();
    }
  }

  // Declared as a bean for injection into bulkAutoscaleActionService below.
  @Bean
  public UserUuidTransformationHelper userUuidTransformationHelper() {
    return new UserUuidTransformationHelper();
  }

  @Bean
  public BulkAutoscaleActionService bulkAutoscaleActionService(
      FeatureToggleConfiguration featureToggleConfiguration,
      BulkCancelRequestProcessor cancelRequestProcessor,
      BulkActionHAService bulkActionHAService,
      ControlSignalManager controlSignalManager,
      UserUuidTransformationHelper userUuidTransformationHelper) {
    // The action service gets the same static queue and thread factory used by the HA service
    // configuration, so requests it places there are visible to the HA service.
    return new BulkAutoscaleActionService(
        featureToggleConfiguration,
        cancelRequestProcessor,
        bulkActionHAService,
        controlSignalManager,
        userUuidTransformationHelper,
        CANCEL_REQUESTS,
        BULK_CANCEL_THREAD_FACTORY);
  }


  // Wires single-process cancellation on top of the actor request service and the bulk action
  // service.
  @Bean
  public CancelAutoscaleProcess cancelAutoscaleProcess(ServiceContextProvider serviceContextProvider, ProcessAuthorizer processAuthorizer,
      SecurityContextProvider securityContextProvider, ActorRequestService actorRequestService, BulkAutoscaleActionService autoscaleActionService) {
    return new CancelAutoscaleProcessImpl(serviceContextProvider, processAuthorizer, securityContextProvider, actorRequestService, autoscaleActionService);
  }
}
