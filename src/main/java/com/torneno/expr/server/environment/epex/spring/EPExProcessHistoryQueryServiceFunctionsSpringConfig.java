/*
 * Declares the history query service functions as beans and bundles them into a FunctionSupplier
 * keyed by FN_ID. One function reconstructs variable values and needs no dependencies. The other
 * two read from ElasticProcessHistoryService, and the full-history function also uses a
 * DriverFactory. The bundling bean takes the three function beans as parameters, so the map holds
 * the same instances Spring manages.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.metadata.history.ElasticProcessHistoryService;
import com.torneno.expr.server.fn.GetElasticProcessHistoryForVariablesFunction;
import com.torneno.expr.server.fn.GetElasticProcessHistoryFunction;
import com.torneno.expr.server.fn.ReconstructProcessVariableValuesFunction;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;

/**
 * Functions from the History Query Service functional area.
 */
public class EPExProcessHistoryQueryServiceFunctionsSpringConfig {
		
	/**
	 * Takes no dependencies, so the function can be built without any history service present.
	 */
	@Bean
	public ReconstructProcessVariableValuesFunction getReconstructProcessVariableValuesFunction() {
		return new ReconstructProcessVariableValuesFunction();
	}
	
	@Bean
	public GetElasticProcessHistoryForVariablesFunction getElasticProcessHistoryForVariablesFunction(
			ElasticProcessHistoryService processHistoryService) {
		return new GetElasticProcessHistoryForVariablesFunction(processHistoryService);
	}
	
	/**
	 * Needs the DriverFactory in addition to the history service, unlike the variables-only
	 * function above.
	 */
	@Bean
	public GetElasticProcessHistoryFunction getElasticProcessHistoryFunction(
			ElasticProcessHistoryService processHistoryService,
			DriverFactory driverFactory) {
		return new GetElasticProcessHistoryFunction(processHistoryService, driverFactory);
	}
	
	/**
	 * Parameters are matched by type, so each function bean must exist exactly once in the
	 * context.
	 */
	@Bean
	public FunctionSupplier epexProcessHistoryVariableFunctions(
			ReconstructProcessVariableValuesFunction getReconstructProcessVariableValuesFunction,
			GetElasticProcessHistoryForVariablesFunction getElasticProcessHistoryForVariablesFunction,
			GetElasticProcessHistoryFunction getElasticProcessHistoryFunction) {
		// ImmutableMap.builder rejects duplicate keys at build time, so the three FN_ID constants
		// must be distinct.
		ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
				.put(ReconstructProcessVariableValuesFunction.FN_ID, getReconstructProcessVariableValuesFunction)
				.put(GetElasticProcessHistoryForVariablesFunction.FN_ID, getElasticProcessHistoryForVariablesFunction)
				.put(GetElasticProcessHistoryFunction.FN_ID, getElasticProcessHistoryFunction)
				.build();
		
		return new FunctionSupplier(functions);
	}
}
