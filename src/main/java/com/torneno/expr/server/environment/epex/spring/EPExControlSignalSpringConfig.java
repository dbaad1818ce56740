/*
 * Supplies exactly one ControlSignalManager, chosen by whether the DynamoDB condition reports
 * enabled or disabled. When enabled, it pairs a DynamoDB-backed signal store with a cache; in the
 * disabled case, or when the client manager reports a local endpoint, it returns the no-op manager
 * instead.
 */
package com.torneno.expr.server.environment.epex.spring;

import static com.torneno.expr.server.environment.epex.StorageDomain.ACTOR_SCOPE_STORE;
import static com.torneno.expr.server.environment.epex.control.ControlSignalManagerImpl.createNoOp;

import com.torneno.cache.AppianCacheFactory;
import com.torneno.cache.Cache;
import com.torneno.expr.server.environment.epex.SignalStore;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.control.ControlSignalManagerImpl;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbClientManager;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbEnabledCondition;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbInitializer;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbSignalStore;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbSpringConfig;
import com.torneno.expr.server.environment.epex.exceptions.DynamoDbLocalEndpointException;
import com.torneno.spring.EPExBuildTimeEnabledCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({DynamoDbSpringConfig.class})
@Conditional(EPExBuildTimeEnabledCondition.class)
public class EPExControlSignalSpringConfig {
  // Classpath config file used to obtain the control signal cache in controlSignalManagerEnabled.
  public static final String APPIAN_EPEX_CONTROL_SIGNAL_CACHE_CONFIG = "appian/cache/jcs-epexControlSignalCache-config.ccf";



  // Used only when DynamoDbEnabledCondition.IsEnabled matches.
  @Bean
  @Conditional(DynamoDbEnabledCondition.IsEnabled.class)
  public ControlSignalManager controlSignalManagerEnabled(DynamoDbClientManager dynamoDbClientManager) {
    // Declared outside the try because the catch returns early; code below runs only once
    // getInitializer has returned.
    DynamoDbInitializer initializer = null;
    try {
      initializer = dynamoDbClientManager.getInitializer(ACTOR_SCOPE_STORE);
    } catch (DynamoDbLocalEndpointException db) {
      return createNoOp();
    }
    // The signal store uses the ACTOR_SCOPE_STORE domain, the same domain as the initializer
    // fetched above.
    final SignalStore signalStore = new DynamoDbSignalStore(
        ACTOR_SCOPE_STORE,
        initializer);

    // Cache obtained from the cache factory's shared instance using the config file named in
    // APPIAN_EPEX_CONTROL_SIGNAL_CACHE_CONFIG.
    final Cache controlCache =
        AppianCacheFactory.getInstance().getCache(APPIAN_EPEX_CONTROL_SIGNAL_CACHE_CONFIG);
    return new ControlSignalManagerImpl(signalStore, controlCache);

  }

  // The IsDisabled counterpart, so when DynamoDB is off, every consumer of ControlSignalManager
  // gets the no-op manager.
  @Bean
  @Conditional(DynamoDbEnabledCondition.IsDisabled.class)
  public ControlSignalManager controlSignalManagerDisabled() {
    return createNoOp();
  }
}
