/*
 * Registers three history-aggregation query functions as beans and collects them into one
 * FunctionSupplier keyed by each function's FN_ID. Both the KPI chart function and the
 * all-processes function are built around the injected ProcessHistoryAggregationsSearchService.
 * The per-model function also gets a converter built from ExtendedProcessDesignService. The
 * imported configurations are what make those two services available for injection here.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsSearchService;
import com.torneno.expr.server.fn.GetAutoscaledAggregateDataForAllProcesses;
import com.torneno.expr.server.fn.GetAutoscaledAggregateDataForModels;
import com.torneno.expr.server.fn.GetKpiChartDataForModelsFunction;
import com.torneno.process.ProcessSpringConfig;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Contains configuration for the history aggregation search service query functions. This does not include
 * any batch-job-specific configuration for the history aggregation search service.
 */
@Configuration
@Import({
	// The search service bean comes from this import, and the process design service comes from
	// ProcessSpringConfig.
	EPExHistoryAggregationsSearchServerSpringConfig.class,
	ProcessSpringConfig.class
})
public class EPExProcessHistoryAggregationsSearchServiceQueryFunctionsSpringConfig {
	
	@Bean
	public GetKpiChartDataForModelsFunction getKpiChartDataForModelsFunction(
			ProcessHistoryAggregationsSearchService processHistoryAggregationsSearchService) {
		return new GetKpiChartDataForModelsFunction(
				processHistoryAggregationsSearchService);
	}
	
	// The model UUID to name converter is created inline, so each instance of this function holds
	// its own converter rather than a shared bean.
	@Bean
	public GetAutoscaledAggregateDataForModels getAutoscaledAggregateDataForModels(
			ExtendedProcessDesignService extendedProcessDesignService,
			ProcessHistoryAggregationsSearchService processHistoryAggregationsSearchService) {
		return new GetAutoscaledAggregateDataForModels(
				new ProcessModelUuidToNameConverterImpl(extendedProcessDesignService), 
				processHistoryAggregationsSearchService);
	}

	@Bean
	public GetAutoscaledAggregateDataForAllProcesses getAutoscaledAggregateDataForAllProcesses(
			ProcessHistoryAggregationsSearchService processHistoryAggregationsSearchService) {
		return new GetAutoscaledAggregateDataForAllProcesses(
				processHistoryAggregationsSearchService);
	}

	// Spring resolves the three function beans above by type and passes them in, so this supplier
	// always holds the same instances other beans receive.
	@Bean
	public FunctionSupplier epexProcessHistoryAggregationsSearchServiceQueryFunctions(
			GetKpiChartDataForModelsFunction getKpiChartDataForModelsFunction,
			GetAutoscaledAggregateDataForModels getAutoscaledAggregateDataForModels,
			GetAutoscaledAggregateDataForAllProcesses getAutoscaledAggregateDataForAllProcesses) {
		// Guava's ImmutableMap builder throws on duplicate keys, so two functions sharing an FN_ID
		// would make context startup fail here.
		ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
				.put(GetAutoscaledAggregateDataForModels.FN_ID, getAutoscaledAggregateDataForModels)
				.put(GetAutoscaledAggregateDataForAllProcesses.FN_ID, getAutoscaledAggregateDataForAllProcesses)
				.put(GetKpiChartDataForModelsFunction.FN_ID, getKpiChartDataForModelsFunction)
				.build();
		
		// The map is immutable, so callers of the supplier cannot add or replace functions after
		// startup.
		return new FunctionSupplier(functions);
	}
	
}
