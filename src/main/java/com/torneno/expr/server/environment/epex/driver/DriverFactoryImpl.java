/*
 * Builds storage drivers from a configuration and caches them so that each configuration gets one
 * shared instance. getDriver forms a string key from the primary type, the secondary type when one
 * is set, and the storage domain's metrics prefix; on a cache hit it returns the stored driver,
 * otherwise it builds one, stores it and returns it. With a secondary set, the Redis or DynamoDB
 * primary is wrapped in a CompositeDriver together with an S3 or DynamoDB multi-part secondary.
 * Drivers are built only through the protected get methods, so subclasses can override them.
 */
package com.torneno.expr.server.environment.epex.driver;

import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.PrimaryDriverType;
import com.torneno.expr.server.environment.epex.SecondaryDriverType;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDataProtocol;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriver;
import com.torneno.expr.server.environment.epex.driver.composite.CompositeDriver;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbClientManager;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbDriver;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbMultiPartDriver;
import com.torneno.expr.server.environment.epex.driver.redis.RedisDriver;
import com.torneno.expr.server.environment.epex.driver.s3.ObjectStorageClientManagerProvider;
import com.torneno.expr.server.environment.epex.driver.s3.S3Driver;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class DriverFactoryImpl implements DriverFactory {

    /**
     * Separates the type part of a cache key from the storage domain's metrics prefix.
     */
    private static final String DOT = ".";

    /**
     * A map of type and domain combinations to ensure we reuse the same driver instances.
     */
    protected final Map<String, Driver> drivers = new HashMap<>();

    private final ObjectStorageClientManagerProvider objectStorageClientManagerProvider;
    private final DynamoDbClientManager dynamoDbClientManager;

    private static final Logger LOG = Logger.getLogger(DriverFactoryImpl.class);

    /**
     * Both managers are checked here, so a null fails at construction rather than when the first
     * driver is built.
     */
    public DriverFactoryImpl(DynamoDbClientManager dynamoDbClientManager,
                              ObjectStorageClientManagerProvider objectStorageClientManagerProvider) {
        this.dynamoDbClientManager = Objects.requireNonNull(dynamoDbClientManager);
        this.objectStorageClientManagerProvider = Objects.requireNonNull(objectStorageClientManagerProvider);
    }

    @Override
    public Driver getDriver(DriverConfig config) throws UnsupportedOperationException {
        Objects.requireNonNull(config);
        // Any secondary other than NONE makes the result a CompositeDriver and selects the longer
        // key form.
        boolean isCompositeStorage = config.secondary() != SecondaryDriverType.NONE;
        // Example: primary name "P", secondary name "S" and prefix "m" give "P&S.m"; with no
        // secondary the key is "P.m". This keeps plain and composite drivers for the same domain
        // apart.
        String mapKey = getMapKey(config, isCompositeStorage);
        Driver driver = drivers.get(mapKey);
        // A cache hit skips construction, so the Redis warning and the manager lookups happen only
        // once per key.
        if (driver != null) {
            return driver;
        }

        StorageDomain storageDomain = config.storageDomain();
        PrimaryDriverType primaryDriver = config.primary();
        switch (primaryDriver) {
            case REDIS:
                RedisDriver redisDriver = getRedisDriver(storageDomain);
                LOG.warn("RedisDriver has been deprecated and may not properly support all functions of EPEx");
                driver = isCompositeStorage ? getCompositeDriver(redisDriver, getSecondaryStorage(config.secondary(), storageDomain)) : redisDriver;
                break;

            case DYNAMODB:
            // Both DynamoDB types build the same driver from the domain's initializer. They are
            // still cached separately, because the key uses the primary's name.
            case LOCAL_DYNAMODB:
                DynamoDbDriver dynamoDbDriver = getDynamoDriver(storageDomain);
                driver = isCompositeStorage ? getCompositeDriver(dynamoDbDriver, getSecondaryStorage(config.secondary(), storageDomain)) : dynamoDbDriver;
                break;

            // Throws before anything is cached, so every call with this config throws again.
            default:
                throw new UnsupportedOperationException("Data Persistence Layer config: " + primaryDriver.getName() + " is not supported.");
        }

        // Reached only after a driver was built, so a failed build leaves no entry in the cache.
        drivers.put(mapKey, driver);
        return driver;
    }

    /**
     * Picks the secondary storage that sits behind a composite driver.
     */
    private AbstractDataProtocol getSecondaryStorage(SecondaryDriverType secondary, StorageDomain storageDomain) {
        AbstractDataProtocol driver;
        switch (secondary) {
            case S3:
                driver = getS3Driver(storageDomain, false);
                break;
            // The boolean asks the provider for the local client manager instead of the remote
            // one.
            case LOCAL_S3:
                driver = getS3Driver(storageDomain, true);
                break;
            case DYNAMODB_MULTI_PART:
            case LOCAL_DYNAMODB_MULTI_PART:
                driver = getDynamoDbMultiPartDriver(storageDomain);
                break;
            // getDriver calls this only when the secondary is not NONE, so this case does not
            // arise from there. It still throws if it is reached.
            case NONE:
                throw new UnsupportedOperationException("Data Persistence Layer config: " + SecondaryDriverType.NONE.getName()
                    + " is not supported as secondary storage for composite drivers.");
            default:
                throw new UnsupportedOperationException("Data Persistence Layer config: " + secondary.getName() + " is not supported as secondary storage");
        }
        return driver;
    }

    /**
     * Pairs the primary driver with its secondary storage.
     */
    protected CompositeDriver getCompositeDriver(AbstractDriver abstractDriver, AbstractDataProtocol secondaryStorage) {
        return new CompositeDriver(abstractDriver, secondaryStorage);
    }

    protected DynamoDbDriver getDynamoDriver(StorageDomain storageDomain) {
        return new DynamoDbDriver(storageDomain, dynamoDbClientManager.getInitializer(storageDomain));
    }

    protected DynamoDbMultiPartDriver getDynamoDbMultiPartDriver(StorageDomain storageDomain) {
        return new DynamoDbMultiPartDriver(storageDomain, dynamoDbClientManager.getInitializer(storageDomain));
    }

    protected RedisDriver getRedisDriver(StorageDomain storageDomain) {
        return new RedisDriver(storageDomain);
    }

    protected S3Driver getS3Driver(StorageDomain storageDomain, boolean isLocalS3) {
        return new S3Driver(storageDomain, objectStorageClientManagerProvider.getClientManager(storageDomain, isLocalS3));
    }

    /**
     * This is public, so callers can compute the same key that getDriver uses. Pass true only when
     * the config's secondary is not NONE.
     */
    public String getMapKey(DriverConfig config, boolean compositeKey) {
        if (compositeKey) {
            return getMapKey(config.primary(), config.secondary(), config.storageDomain());
        }
        return getMapKey(config.primary(), config.storageDomain());
    }

    private String getMapKey(PrimaryDriverType dataPersistenceLayer, StorageDomain storageDomain) {
        return dataPersistenceLayer.getName() + DOT + storageDomain.getMetricsPrefix();
    }

    /**
     * Joins the primary and secondary names with "&" before the domain prefix.
     */
    private String getMapKey(PrimaryDriverType primary, SecondaryDriverType secondaryDriver, StorageDomain storageDomain) {
        return primary.getName() + "&" + secondaryDriver.getName() + DOT + storageDomain.getMetricsPrefix();
    }
}
