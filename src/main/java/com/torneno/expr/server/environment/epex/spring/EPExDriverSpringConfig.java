/*
 * Wires EPEx storage: object storage and DynamoDB access, the driver factory, and stores built on
 * top of them. Beans with a DynamoDB dependency catch DynamoDbLocalEndpointException and return a
 * no-op implementation, so the context can still start without a reachable database. The driver
 * factory feeds the actor DB marker and the scope store DriverAccessFactory. That access factory
 * and the event configuration factory in turn feed the timer store.
 */
package com.torneno.expr.server.environment.epex.spring;

import static com.torneno.expr.server.environment.epex.ActorDbMarkerConfig.getActorDbMarkerDriver;
import static com.torneno.expr.server.environment.epex.ActorDbMarkerImpl.create;
import static com.torneno.expr.server.environment.epex.ActorDbMarkerImpl.createNoOp;
import static com.torneno.expr.server.environment.epex.StorageDomain.ACTOR_DEFINITION_STORE;
import static com.torneno.expr.server.environment.epex.StorageDomain.ACTOR_SCOPE_STORE;

import com.torneno.expr.server.environment.epex.ActorDbMarker;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.LargeActorStore;
import com.torneno.expr.server.environment.epex.driver.DriverFactoryImpl;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbActorStore;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbClientManager;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbSpringConfig;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverAccessFactoryImpl;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverOperationResolverUtils;
import com.torneno.expr.server.environment.epex.driver.s3.ObjectStorageClientManagerProvider;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.events.EventConfigurationFactory;
import com.torneno.expr.server.environment.epex.events.EventConfigurationFactoryImpl;
import com.torneno.expr.server.environment.epex.exceptions.DynamoDbLocalEndpointException;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactoryImpl;
import com.torneno.expr.server.environment.epex.timer.TimerStore;
import com.torneno.expr.server.environment.epex.timer.TimerStoreImpl;
import com.torneno.expr.server.environment.epex.timer.TimerTriggerFactory;
import com.torneno.objectstorage.ObjectStorageClientManager;
import com.torneno.objectstorage.ObjectStorageSpringConfig;
import com.torneno.spring.EPExBuildTimeEnabledCondition;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        EPExConfigurationSpringConfig.class,
        DynamoDbSpringConfig.class,
        ObjectStorageSpringConfig.class,
        ActorRequestEvaluableSpringConfig.class
})
@Conditional(EPExBuildTimeEnabledCondition.class)
public class EPExDriverSpringConfig {
    // Name given to the scope store DriverAccessFactory bean, public so callers can select that
    // bean by name.
    public static final String SCOPE_STORE_DRIVER_ACCESS_FACTORY_BEAN_NAME = "scopeStoreDriverAccessFactory";
    private static final Logger LOG = Logger.getLogger(EPExDriverSpringConfig.class);

    // Wraps the object storage client manager from ObjectStorageSpringConfig so it can be passed
    // to DriverFactoryImpl.
    @Bean
    public ObjectStorageClientManagerProvider objectStorageClientManagerProvider(
            ObjectStorageClientManager objectStorageClientManager) {
        return new ObjectStorageClientManagerProvider(objectStorageClientManager);
    }

    // Backed by the ACTOR_DEFINITION_STORE initializer; if obtaining it throws
    // DynamoDbLocalEndpointException, the no-op store is used instead.
    @Bean
    public LargeActorStore largeActorStore(EPExConfiguration config, DynamoDbClientManager dynamoDbClientManager) {
        try {
            return new DynamoDbActorStore(dynamoDbClientManager.getInitializer(ACTOR_DEFINITION_STORE), config);
        } catch (DynamoDbLocalEndpointException e) {
            return new NoOpLargeActorStore();
        }
    }

    @Bean
    public DriverFactory driverFactory(DynamoDbClientManager dynamoDbClientManager,
                                       ObjectStorageClientManagerProvider objectStorageClientManagerProvider) {
        return new DriverFactoryImpl(dynamoDbClientManager, objectStorageClientManagerProvider);
    }

    // Also catches ExceptionInInitializerError, the error the JVM raises when a static initializer
    // fails while a class is being loaded, so such a failure yields the no-op marker rather than a
    // failed context.
    @Bean
    public ActorDbMarker actorDbMarker(
            DriverFactory driverFactory
    ) {
        try {
            Driver writeMarkerDriver = getActorDbMarkerDriver(driverFactory);
            return create(writeMarkerDriver);
        } catch (ExceptionInInitializerError | DynamoDbLocalEndpointException e) {
            LOG.warn("ExceptionInInitializerError: occurs in CI jobs where Redis/DynamoDb is not loaded, using fake ActorDbMarker.");
            return createNoOp();
        }

    }

    // The returned lambda does nothing at bean creation. Each create(readOnly, useCacheInstance)
    // call re-reads the scope store driver config, fetches a driver and builds a new
    // DriverAccessFactoryImpl. That factory's resolver is chosen from the driver and the config's
    // primary() value.
    @Bean(name = SCOPE_STORE_DRIVER_ACCESS_FACTORY_BEAN_NAME)
    public DriverAccessFactory scopeStoreDriverAccessFactory(
            DriverFactory driverFactory,
            EPExConfiguration config
    ) {
        return (readOnly, useCacheInstance) -> {
            DriverConfig driverConfig = config.getDriverConfig(ACTOR_SCOPE_STORE);
            Driver driver = driverFactory.getDriver(driverConfig);
            return new DriverAccessFactoryImpl(
                    driver,
                    DriverOperationResolverUtils.fromDriverType(driver, driverConfig.primary()),
                    config
            ).create(readOnly, useCacheInstance);
        };
    }
    
    // The supplier builds a new ActorRequestEvaluableFactoryImpl on each call and reads the
    // request size limit at that moment from the captured configuration.
    @Bean
    public EventConfigurationFactory eventConfigurationFactory(
        EPExConfiguration epexConfiguration,
        ActorRequestEvaluableContinuationFactory continuationFactory
    ) {
      return new EventConfigurationFactoryImpl(
          () -> new ActorRequestEvaluableFactoryImpl(epexConfiguration.getActorRequestSizeLimitBytes()),
          continuationFactory
      );
    }
    
    // A new TimerTriggerFactory is created for this store. Driver access and event configuration
    // come from the beans above.
    @Bean
    public TimerStore timerStore(
        DriverAccessFactory driverAccessFactory,
        EventConfigurationFactory eventConfigurationFactory
    ) {
        return new TimerStoreImpl(
            driverAccessFactory,
            new TimerTriggerFactory(),
            eventConfigurationFactory
        );
    }
}
