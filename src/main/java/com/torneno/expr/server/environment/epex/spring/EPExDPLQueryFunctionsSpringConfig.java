/*
 * Builds the process history query functions and publishes them together as one FunctionSupplier
 * keyed by each function's FN_ID. It imports the metadata function services and control signal
 * configurations so that their beans are present for injection. Unlike the other configurations
 * here, it carries no @Conditional, so it is not gated by the EPEx build-time condition. Most
 * functions need only the DriverFactory. The process query adds process and process model
 * authorizers plus a security context provider. The autoscale process properties function adds a
 * process authorizer and a security context provider. The variables function adds a user UUID
 * helper, and the bulk action signals function reads through ControlSignalManager.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.binding.UserUuidTransformationHelper;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.security.ProcessModelAuthorizer;
import com.torneno.expr.server.fn.GetAutoscaleProcessModelProperties;
import com.torneno.expr.server.fn.GetAutoscaleProcessPropertiesFunction;
import com.torneno.expr.server.fn.GetBulkActionSignalsFunction;
import com.torneno.expr.server.fn.GetElasticNodeErrorFunction;
import com.torneno.expr.server.fn.GetElasticNodeInstancesFunction;
import com.torneno.expr.server.fn.GetElasticProcessErrorsFromDplFunction;
import com.torneno.expr.server.fn.GetElasticProcessVariablesFunction;
import com.torneno.expr.server.fn.GetElasticProcessesFromDplFunction;
import com.torneno.security.auth.SecurityContextProvider;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({EPExMetadataFunctionServicesSpringConfig.class, EPExControlSignalSpringConfig.class})
public class EPExDPLQueryFunctionsSpringConfig {

  // Takes both a process authorizer and a process model authorizer, plus the security context
  // provider, alongside the driver factory.
  @Bean
  public GetElasticProcessesFromDplFunction getElasticProcessesFromDplFunction (ProcessAuthorizer processAuthorizer,
      ProcessModelAuthorizer modelAuthorizer, SecurityContextProvider scp, DriverFactory driverFactory) {
    return new GetElasticProcessesFromDplFunction(processAuthorizer, modelAuthorizer, scp, driverFactory);
  }

  // Needs only the driver factory, as do the node instance, node error and autoscale model
  // property functions below.
  @Bean
  public GetElasticProcessErrorsFromDplFunction getElasticProcessErrorsFromDplFunction (DriverFactory driverFactory) {
    return new GetElasticProcessErrorsFromDplFunction(driverFactory);
  }

  @Bean
  public GetElasticNodeInstancesFunction getElasticNodeInstancesFunction (DriverFactory driverFactory) {
    return new GetElasticNodeInstancesFunction(driverFactory);
  }

  @Bean
  public GetElasticNodeErrorFunction getElasticNodeErrorFunction (DriverFactory driverFactory) {
    return new GetElasticNodeErrorFunction(driverFactory);
  }

  // Takes a process authorizer and a security context provider in addition to the driver factory,
  // but no model authorizer.
  @Bean
  public GetAutoscaleProcessPropertiesFunction getAutoscaleProcessPropertiesFunction (DriverFactory driverFactory, ProcessAuthorizer processAuthorizer,
      SecurityContextProvider securityContextProvider) {
    return new GetAutoscaleProcessPropertiesFunction(driverFactory, processAuthorizer, securityContextProvider);
  }

  @Bean
  public GetAutoscaleProcessModelProperties getAutoscaleProcessModelPropertiesFunction(DriverFactory driverFactory) {
    return new GetAutoscaleProcessModelProperties(driverFactory);
  }

  // Shared helper, injected into the process variables function below.
  @Bean
  public UserUuidTransformationHelper userUuidTransformationHelper() {
    return new UserUuidTransformationHelper();
  }
  @Bean
  public GetElasticProcessVariablesFunction getElasticProcessVariablesFunction (UserUuidTransformationHelper userUuidTransformationHelper, DriverFactory driverFactory) {
    return new GetElasticProcessVariablesFunction(userUuidTransformationHelper, driverFactory);
  }

  // The injected manager may be the no-op one from EPExControlSignalSpringConfig when DynamoDB is
  // disabled or unreachable.
  @Bean
  public GetBulkActionSignalsFunction getBulkActionSignalsFunction (ControlSignalManager controlSignalManager) {
    return new GetBulkActionSignalsFunction(controlSignalManager);
  }

  // Gathers the eight functions into one supplier. Each is taken as a parameter, so Spring creates
  // every function bean before this map is built.
  @Bean
  public FunctionSupplier epexProcessHistoryDPLQueryFunctions(
      GetElasticNodeInstancesFunction getElasticNodeInstancesFunction,
      GetElasticProcessesFromDplFunction getElasticProcessesFromDplFunction,
      GetElasticProcessErrorsFromDplFunction getElasticProcessErrorsFromDplFunction,
      GetElasticNodeErrorFunction getElasticNodeErrorFunction,
      GetAutoscaleProcessPropertiesFunction getAutoscaleProcessPropertiesFunction,
      GetElasticProcessVariablesFunction getElasticProcessVariablesFunction,
      GetBulkActionSignalsFunction getBulkActionSignalsFunction,
      GetAutoscaleProcessModelProperties getAutoscaleProcessModelPropertiesFunction
  ) {

    // Guava's ImmutableMap builder throws IllegalArgumentException at build() on a duplicate key,
    // so two functions sharing an FN_ID would make this bean fail to create. The map keeps
    // insertion order.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(GetElasticProcessesFromDplFunction.FN_ID, getElasticProcessesFromDplFunction)
        .put(GetElasticProcessErrorsFromDplFunction.FN_ID, getElasticProcessErrorsFromDplFunction)
        .put(GetElasticNodeInstancesFunction.FN_ID, getElasticNodeInstancesFunction)
        .put(GetElasticNodeErrorFunction.FN_ID, getElasticNodeErrorFunction)
        .put(GetAutoscaleProcessPropertiesFunction.FN_ID, getAutoscaleProcessPropertiesFunction)
        .put(GetElasticProcessVariablesFunction.FN_ID, getElasticProcessVariablesFunction)
        .put(GetBulkActionSignalsFunction.FN_ID, getBulkActionSignalsFunction)
        .put(GetAutoscaleProcessModelProperties.FN_ID, getAutoscaleProcessModelPropertiesFunction)
        .build();

    return new FunctionSupplier(functions);
  }
}
