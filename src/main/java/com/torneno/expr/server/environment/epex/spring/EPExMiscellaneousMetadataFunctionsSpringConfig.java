/*
 * Registers six EPEx expression functions as beans and bundles them into one FunctionSupplier
 * keyed by each function's FN_ID. Most functions are built from injected services or from the
 * shared EPExConfiguration. The username function instead looks up its user service through
 * ServiceLocator with the administrator service context. Importing the metadata function services
 * configuration provides the ProcessAuthorizer that the allowed-model function needs.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.ag.ExtendedUserService;
import com.torneno.applications.ExtendedApplicationService;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.fn.FormatTimestampInternal;
import com.torneno.expr.server.fn.GetAllowedModelUuidsFunction;
import com.torneno.expr.server.fn.GetEPExProcessHistoryConfigurationMap;
import com.torneno.expr.server.fn.GetEPExStorageDaysFromConfig;
import com.torneno.expr.server.fn.GetModelNamesFromUuids;
import com.torneno.expr.server.fn.GetUsernamesFromUuidsFunction;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(EPExMetadataFunctionServicesSpringConfig.class)
public class EPExMiscellaneousMetadataFunctionsSpringConfig {

  @Bean
  public GetUsernamesFromUuidsFunction getProcessInitiatorUsernamesFunction() {
    // The service is found by its string name under the administrator context and cast; a service
    // of another type would fail here with a ClassCastException.
    final ExtendedUserService userService = (ExtendedUserService)
        ServiceLocator.getService(
            ServiceLocator.getAdministratorServiceContext(),
            "personalization-extended-user-service"
        );
    return new GetUsernamesFromUuidsFunction(userService);
  }

  @Bean
  public GetAllowedModelUuidsFunction getAllowedModelUuidsFunction(ExtendedApplicationService extendedApplicationService,
                                                                   ServiceContextProvider serviceContextProvider,
                                                                   ProcessAuthorizer processAuthorizer,
                                                                   SecurityContextProvider securityContextProvider) {
    // The function receives the authorizer together with the service and security context
    // providers it needs.
    return new GetAllowedModelUuidsFunction(extendedApplicationService, serviceContextProvider, processAuthorizer,
        securityContextProvider);
  }

  @Bean
  public FormatTimestampInternal formatTimestampInternalFunction() {
    return new FormatTimestampInternal();
  }

  @Bean
  public GetEPExStorageDaysFromConfig getEPExStorageDaysFromConfig(EPExConfiguration epexConfiguration) {
    // This bean and the configuration-map bean below share the same injected EPExConfiguration
    // instance.
    return new GetEPExStorageDaysFromConfig(epexConfiguration);
  }

  @Bean
  public GetEPExProcessHistoryConfigurationMap getEPExProcessHistoryConfigurationMap(EPExConfiguration epexConfiguration) {
    return new GetEPExProcessHistoryConfigurationMap(epexConfiguration);
  }

  @Bean
  public GetModelNamesFromUuids getModelNamesFromUuids(ExtendedProcessDesignService extendedProcessDesignService) {
    return new GetModelNamesFromUuids(extendedProcessDesignService);
  }

  @Bean
  public FunctionSupplier epexMiscellaneousMetadataFunctions(
      FormatTimestampInternal formatTimestampInternalFunction,
      GetAllowedModelUuidsFunction getAllowedModelUuidsFunction,
      GetUsernamesFromUuidsFunction getUsernamesFromUuidsFunction,
      GetEPExStorageDaysFromConfig getEPExStorageDaysFromConfig,
      GetEPExProcessHistoryConfigurationMap getEPExProcessHistoryConfigurationMap,
      GetModelNamesFromUuids getModelNamesFromUuids) {

    // Guava's builder rejects null keys or values and throws at build if two FN_IDs are equal, so
    // a duplicate id fails context startup.
    ImmutableMap<Id, com.torneno.core.expr.fn.Function> functions =
        ImmutableMap.<Id, com.torneno.core.expr.fn.Function>builder()
            .put(FormatTimestampInternal.FN_ID, formatTimestampInternalFunction)
            .put(GetAllowedModelUuidsFunction.FN_ID, getAllowedModelUuidsFunction)
            .put(GetUsernamesFromUuidsFunction.FN_ID, getUsernamesFromUuidsFunction)
            .put(GetEPExStorageDaysFromConfig.FN_ID, getEPExStorageDaysFromConfig)
            .put(GetEPExProcessHistoryConfigurationMap.FN_ID, getEPExProcessHistoryConfigurationMap)
            .put(GetModelNamesFromUuids.FN_ID, getModelNamesFromUuids)
            .build();

    // The supplier exposes exactly the six functions in the map, each under its FN_ID.
    return new FunctionSupplier(functions);

  }

}
