package com.torneno.expr.server;

import com.torneno.ag.ExtendedUserService;
import com.torneno.common.config.ServiceManagerSpringConfig;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.spring.EPExConfigurationSpringConfig;
import com.torneno.expr.server.environment.epex.spring.EPExControlSignalSpringConfig;
import com.torneno.expr.server.environment.epex.spring.EPExProcessHistoryAggregationsSearchServiceQueryFunctionsSpringConfig;
import com.torneno.expr.server.fn.FormatTimestampInternal;
import com.torneno.expr.server.fn.GetBulkActionSignalsFunction;
import com.torneno.expr.server.fn.GetEPExProcessHistoryConfigurationMap;
import com.torneno.expr.server.fn.GetEPExStorageDaysFromConfig;
import com.torneno.expr.server.fn.GetModelNamesFromUuids;
import com.torneno.expr.server.fn.GetUsernamesFromUuidsFunction;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.spring.EPExBuildTimeEnabledCondition;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The EPEx functions of the start until {@code spring/EPExCommonSpringConfig} loads (it needs the execution and
 * history layers): the aggregate and KPI functions of the search repo (imported), and those functions of
 * {@code EPExMiscellaneousMetadataFunctionsSpringConfig} and {@code EPExDPLQueryFunctionsSpringConfig} whose
 * classes build now, made as those configurations make them. To be removed when they load.
 */
@Configuration
@Import({ServiceManagerSpringConfig.class, EPExConfigurationSpringConfig.class, EPExControlSignalSpringConfig.class,
    EPExProcessHistoryAggregationsSearchServiceQueryFunctionsSpringConfig.class})
@Conditional(EPExBuildTimeEnabledCondition.class)
public class EPExFunctionsStartSpringConfig {

  @Bean
  public FunctionSupplier epexStartFunctions(EPExConfiguration epexConfiguration, ExtendedUserService userService,
      ExtendedProcessDesignService extendedProcessDesignService, ControlSignalManager controlSignalManager) {
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(FormatTimestampInternal.FN_ID, new FormatTimestampInternal())
        .put(GetUsernamesFromUuidsFunction.FN_ID, new GetUsernamesFromUuidsFunction(userService))
        .put(GetEPExStorageDaysFromConfig.FN_ID, new GetEPExStorageDaysFromConfig(epexConfiguration))
        .put(GetEPExProcessHistoryConfigurationMap.FN_ID, new GetEPExProcessHistoryConfigurationMap(epexConfiguration))
        .put(GetModelNamesFromUuids.FN_ID, new GetModelNamesFromUuids(extendedProcessDesignService))
        .put(GetBulkActionSignalsFunction.FN_ID, new GetBulkActionSignalsFunction(controlSignalManager))
        .build();
    return new FunctionSupplier(functions);
  }
}
