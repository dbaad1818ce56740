/*
 * Supplies DynamoDB clients and tables for a local DynamoDB emulator. createLocalDynamoDbClient
 * probes two fixed endpoints in order and builds a client with the shared override configuration,
 * fixed placeholder credentials and a region from the environment. The client points at the first
 * endpoint that answers. getOrCreateTable then reuses a table of the given name or creates one
 * through LocalDynamoDbTableHandler.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.expr.server.environment.epex.exceptions.DynamoDbLocalEndpointException;
import com.torneno.expr.server.environment.epex.logging.DynamoDbInfoType;
import com.torneno.expr.server.environment.epex.logging.DynamoDbNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metrics.DriverMetricsCollector;
import com.torneno.objectstorage.local.HttpURLConnectionWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.DynamoDbClientBuilder;

public final class LocalDynamoDbUtils {

    private static final Logger LOG = org.apache.log4j.Logger.getLogger(LocalDynamoDbUtils.class);

    private static final String DEFAULT_DYNAMODB_LOCAL_ENDPOINT = "http://localhost:8000";
    private static final String WEBAPP_DYNAMODB_LOCAL_ENDPOINT = "http://dynamodb-local:8000";

    /**
     * Order matters: the first entry is probed first and wins if both answer.
     */
    private static final List<String> dynamodbLocalEndpoints = List.of(DEFAULT_DYNAMODB_LOCAL_ENDPOINT, WEBAPP_DYNAMODB_LOCAL_ENDPOINT);
    /**
     * These are fixed placeholder credentials. A local emulator does not check them against real
     * accounts, but the SDK still needs some to sign requests.
     */
    private static final AwsCredentialsProvider testCredentialsProvider =
            StaticCredentialsProvider.create(AwsBasicCredentials.create("dummyKey", "dummySecret"));
    private static final String REGION_KEY = "AWS_REGION";

    private LocalDynamoDbUtils() {
    }

    /**
     * If a table by the given name exists, return it. Otherwise, create it and then return it.
     */
    public static Table getOrCreateTable(String tableName, DynamoDbClient dynamoDB, DynamoDbConfiguration config) {
        // An existing table is returned as it is, and its key schema, index and TTL are not
        // checked or changed.
        Optional<Table> optionalTable = DynamoDbTableUtils.getTable(tableName, dynamoDB);
        if (optionalTable.isPresent()) {
            LOG.info("DynamoDb Table with name " + tableName +  " already exists. Using existing table.");
            DynamoDbNonSensitiveLogger.nsInfoDynamoDb(DynamoDbInfoType.TABLE_EXISTS);
            return optionalTable.get();
        }

        LocalDynamoDbTableHandler handler = new LocalDynamoDbTableHandler(tableName, dynamoDB, config);
        return handler.create();
    }

    /**
     * Falls back to us-east-1 when AWS_REGION is unset. Region.of accepts any string, so an
     * unknown name is not rejected here.
     */
    private static Region getRegion() {
        String regionString = System.getenv(REGION_KEY);
        return regionString == null ? Region.US_EAST_1 : Region.of(regionString);
    }

    /**
     * Returns an unbuilt builder so callers can still set an endpoint. Each call builds a new
     * override configuration, which throws if driverMetricsCollector is null.
     */
    static DynamoDbClientBuilder createClientBuilder(DriverMetricsCollector driverMetricsCollector, Collection<ExecutionInterceptor> executionInterceptors,
                                                     AwsCredentialsProvider credentials) {
        ClientOverrideConfiguration overrideConfiguration = new EPExDynamoClientConfigurationBuilder()
                .driverMetricsCollector(driverMetricsCollector)
                .addExecutionInterceptors(executionInterceptors)
                .build();

        return DynamoDbClient.builder().overrideConfiguration(overrideConfiguration).region(getRegion())
                .credentialsProvider(credentials);
    }

    public static AwsCredentialsProvider getLocalDynamoCredentials() {
        return testCredentialsProvider;
    }

    /**
     * Probing happens on every call, so each client creation makes a network attempt to the
     * endpoints in order until one answers. With none reachable, it throws before any client is
     * built.
     */
    public static DynamoDbClient createLocalDynamoDbClient(DriverMetricsCollector driverMetricsCollector, Collection<ExecutionInterceptor> executionInterceptors) {
        Optional<String> endpoint = getLocalDynamoEndpoint();
        if (endpoint.isEmpty())
            throw new DynamoDbLocalEndpointException("Can't reach local DynamoDB client on port 8000. Make sure it's enabled with ./dev config --enable-local-dynamo");

        DynamoDbClientBuilder b = createClientBuilder(driverMetricsCollector, executionInterceptors, getLocalDynamoCredentials());
        return b.endpointOverride(URI.create(endpoint.get()))
                .build();
    }

    private static Optional<String> getLocalDynamoEndpoint() {
        for(String endpoint : dynamodbLocalEndpoints) {
            if (canReachLocalDynamo(endpoint))
                return Optional.of(endpoint);
        }
        return Optional.empty();
    }

    /**
     * Any HTTP status counts as reachable, because getResponseCode throws only when no response
     * arrives. Only an IOException marks the endpoint as down, and try-with-resources closes the
     * wrapper either way.
     */
    private static boolean canReachLocalDynamo(String endpoint) {
        try (HttpURLConnectionWrapper connectionWrapper = new HttpURLConnectionWrapper(endpoint)) {
            HttpURLConnection connection = connectionWrapper.getConnection();
            LOG.info("Established connection to DDB local on endpoint: " + endpoint + " with response code " + connection.getResponseCode());
            return true;
        } catch (IOException e) {
            LOG.error("Could not connect to DDB local on endpoint: " + endpoint);
            return false;
        }
    }
}
