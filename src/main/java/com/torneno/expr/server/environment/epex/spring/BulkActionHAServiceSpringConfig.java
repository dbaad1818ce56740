/*
 * Chooses the BulkActionHAService implementation once, at context start, from a BulkCancelEnabled
 * flag. That flag is true only when Redis and both EPEx runtime and bulk cancellation toggles are
 * on. When enabled, the real service shares the static cancel request queue from
 * EPExCancelSpringConfig and runs on a two-thread scheduled executor that is also declared here.
 * It uses the Redisson client from the shared RedissonClientManager. Otherwise a
 * DisabledBulkActionHAService is returned.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.expr.server.environment.epex.binding.UserUuidTransformationHelper;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.services.BulkActionHAService;
import com.torneno.expr.server.environment.epex.services.BulkActionHAServiceImpl;
import com.torneno.redisson.RedissonClientManager;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    AppianSharedSpringConfig.class,
    EPExControlSignalSpringConfig.class
})
public class BulkActionHAServiceSpringConfig {

  // Shared with DisabledBulkActionHAService, whose component annotation uses the same name.
  public static final String BULK_ACTION_HA_SERVICE_BEAN_NAME = "bulkActionHAServiceBean";

  @Bean(BULK_ACTION_HA_SERVICE_BEAN_NAME)
  public BulkActionHAService bulkActionHAService(BulkCancelEnabled bulkCancelEnabled, ControlSignalManager controlSignalManager,
      ScheduledExecutorService executorService) {
    // Redis is part of the flag because the enabled branch takes its client from
    // RedissonClientManager.
    if (bulkCancelEnabled.enabled()) {
      // The helper here is a fresh UserUuidTransformationHelper, not the bean from
      // EPExCancelSpringConfig. The queue is the same static instance that
      // BulkAutoscaleActionService receives there.
      return new BulkActionHAServiceImpl(controlSignalManager, new UserUuidTransformationHelper(), EPExCancelSpringConfig.CANCEL_REQUESTS, executorService,
          RedissonClientManager.getInstance().getClient());
    } else {
      return new DisabledBulkActionHAService();
    }
  }

  /** The leader election's executor, a bean so that it is shut down with the context. */
  @Bean
  public ScheduledExecutorService bulkActionHAExecutorService() {
    // Two core threads from the shared daemon thread factory. Its name format has no placeholder,
    // so every thread gets the same name.
    return new ScheduledThreadPoolExecutor(2, EPExCancelSpringConfig.BULK_CANCEL_THREAD_FACTORY);
  }

  // Wrapped in a record so the computed flag can be injected as a bean by type.
  public record BulkCancelEnabled(boolean enabled) {
  }

  @Bean
  public BulkCancelEnabled bulkCancelEnabled(
      FeatureToggleConfiguration featureToggleConfiguration,
      SuiteConfiguration suiteConfiguration) {
    // All three conditions must hold, for example Redis on but the bulk cancellation toggle off
    // gives false. The toggles are read once here, so later changes do not swap the service.
    return new BulkCancelEnabled(suiteConfiguration.isRedisEnabled() &&
        featureToggleConfiguration.isEPExRuntimeEnabled() &&
        featureToggleConfiguration.isEPExBulkCancellationEnabled());
  }
}
