/*
 * Wires the scope store provider used by EPEx. The server implementation combines driver access
 * with a data type evolution handler. That handler is built from ExtendedTypeService and declared
 * as its own bean, and Spring injects it into the provider. The imports supply the driver access
 * factory and the type service.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.common.config.ServiceManagerSpringConfig;
import com.torneno.expr.server.environment.epex.binding.EPExDataTypeEvolutionHandler;
import com.torneno.expr.server.environment.epex.binding.EPExDataTypeEvolutionHandlerImpl;
import com.torneno.expr.server.environment.epex.binding.ServerScopeStoreProvider;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.services.ScopeStoreProvider;
import com.torneno.spring.AppianCoreServicesSpringConfig;
import com.torneno.type.ExtendedTypeService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
	// The core services, driver, metadata and service manager configurations supply
	// DriverAccessFactory and ExtendedTypeService for the beans below.
	AppianCoreServicesSpringConfig.class,
	EPExDriverSpringConfig.class,
	EPExMetadataFunctionServicesSpringConfig.class,
	ServiceManagerSpringConfig.class
})
public class EPExScopeStoreSpringConfig {
	
	// The evolution handler parameter is satisfied by the bean declared below, so declaration
	// order within the class does not matter.
	@Bean
	public ScopeStoreProvider scopeStoreProvider(
			DriverAccessFactory driverAccessFactory,
			EPExDataTypeEvolutionHandler dataTypeEvolutionHandler) {
		return new ServerScopeStoreProvider(driverAccessFactory, dataTypeEvolutionHandler);
	}
	
	// Exposed through the EPExDataTypeEvolutionHandler interface, so other beans depend on the
	// interface rather than on the implementation class.
	@Bean
	public EPExDataTypeEvolutionHandler epexDataTypeEvolutionHandler(
			final ExtendedTypeService typeService){
		return new EPExDataTypeEvolutionHandlerImpl(typeService);
	}
}
