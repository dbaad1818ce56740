/*
 * Creates a DynamoDB table with a hash/range primary key and one global secondary index, then
 * blocks until the table exists and enables item expiry. create() builds the request in steps:
 * attribute definitions, key schema, tag, on-demand billing and the index. waitForTableCreation
 * then sends it, waits through the SDK waiter, logs the elapsed time and enables TTL. DynamoDB
 * failures are logged to both loggers and rethrown as the project's runtime exceptions.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessTimeToLiveRuntimeException;
import com.torneno.expr.server.environment.epex.logging.DynamoDbErrorType;
import com.torneno.expr.server.environment.epex.logging.DynamoDbNonSensitiveLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;

import software.amazon.awssdk.core.waiters.WaiterResponse;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.CreateTableResponse;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import software.amazon.awssdk.services.dynamodb.model.DynamoDbException;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndex;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.ProjectionType;
import software.amazon.awssdk.services.dynamodb.model.Tag;
import software.amazon.awssdk.services.dynamodb.model.TimeToLiveSpecification;
import software.amazon.awssdk.services.dynamodb.model.UpdateTimeToLiveRequest;

record LocalDynamoDbTableHandler(String tableName, DynamoDbClient dynamoDbClient, DynamoDbConfiguration dynamoConfig) {

    private static final Logger LOG = org.apache.log4j.Logger.getLogger(LocalDynamoDbTableHandler.class);

    /**
     * Every component is required, and nulls are rejected here before any request can be built.
     */
    public LocalDynamoDbTableHandler {
        Objects.requireNonNull(dynamoDbClient);
        Objects.requireNonNull(tableName);
        Objects.requireNonNull(dynamoConfig);
    }

    /**
     * Attribute definitions must list exactly the attributes used by the table and index key
     * schemas, and DynamoDB rejects a request with extra or missing ones. The four names defined
     * here therefore have to match the key schemas below and in addSecondaryIndex.
     */
    public Table create() {
        //all attributes used as keys in all indexes (GSIs)
        ArrayList<AttributeDefinition> attributeDefinitionList = new ArrayList<>();
        attributeDefinitionList.add(AttributeDefinition.builder().attributeName("partitionKey").attributeType(DynamoDbConstants.KEY_TYPE).build());
        attributeDefinitionList.add(AttributeDefinition.builder().attributeName("sortKey").attributeType(DynamoDbConstants.KEY_TYPE).build());

        addGSI1Attributes(attributeDefinitionList);

        // The tag's value is the table name itself.
        CreateTableRequest.Builder requestBuilder = CreateTableRequest
                .builder()
                .attributeDefinitions(attributeDefinitionList)
                .keySchema(
                        KeySchemaElement.builder().attributeName("partitionKey").keyType(KeyType.HASH).build(),
                        KeySchemaElement.builder().attributeName("sortKey").keyType(KeyType.RANGE).build())
                .tableName(tableName)
                .tags(Tag.builder().key("appian:customer-site-id").value(tableName).build());

        // On-demand billing is why neither the table nor the index sets provisioned throughput,
        // since DynamoDB rejects throughput settings on a PAY_PER_REQUEST table.
        requestBuilder = requestBuilder.billingMode(BillingMode.PAY_PER_REQUEST);


        //add the GSI1 global secondary index
        requestBuilder = addSecondaryIndex(requestBuilder);

        //send a CreateTableRequest, wait for the response. Return the created table
        return waitForTableCreation(requestBuilder);
    }

    /**
     * Adds the index key attributes GSI1PK and GSI1SK with the same key type as the primary key.
     * This must run before the request is built so that the definitions cover the index keys.
     */
    @SuppressWarnings("SameParameterValue")
    private static void addGSI1Attributes(List<AttributeDefinition> attributeDefinitionList) {
        attributeDefinitionList.add(AttributeDefinition.builder().attributeName("GSI1PK").attributeType(DynamoDbConstants.KEY_TYPE).build());
        attributeDefinitionList.add(AttributeDefinition.builder().attributeName("GSI1SK").attributeType(DynamoDbConstants.KEY_TYPE).build());
    }

    /**
     * An INCLUDE projection copies into the index only the keys plus the attributes listed in
     * GSI1_PROJECTED_ATTRS, so a query on GSI1 returns only those attributes for each item.
     */
    private static CreateTableRequest.Builder addSecondaryIndex(CreateTableRequest.Builder requestBuilder) {
        GlobalSecondaryIndex.Builder gsiBuilder = GlobalSecondaryIndex.builder().indexName("GSI1")
                .keySchema(
                        KeySchemaElement.builder().attributeName("GSI1PK").keyType(KeyType.HASH).build(),
                        KeySchemaElement.builder().attributeName("GSI1SK").keyType(KeyType.RANGE).build())
                .projection(proj -> proj.projectionType(ProjectionType.INCLUDE).nonKeyAttributes(DynamoDbConstants.GSI1_PROJECTED_ATTRS).build());

        return requestBuilder.globalSecondaryIndexes(gsiBuilder.build());
    }

    /**
     * Timing starts before createTable and stops after the waiter returns, so the logged figure
     * covers both steps, while the later TTL setup is not counted. The returned Table is a lambda
     * over the name DynamoDB reported back, which works because Table has a single method.
     */
    private Table waitForTableCreation(CreateTableRequest.Builder requestBuilder) {
        CreateTableRequest request = requestBuilder.build();

        long startTime = System.currentTimeMillis();
        try {
            CreateTableResponse response = dynamoDbClient.createTable(request);
            String newTable = response.tableDescription().tableName();

            waitForTable();

            long timeTakenMillis = System.currentTimeMillis() - startTime;
            LOG.info("DynamoDB Table " + tableName + " created in " + timeTakenMillis + "ms");
            DynamoDbNonSensitiveLogger.nsInfoDynamoTableCreated(timeTakenMillis);

            updateTimeToLive(tableName, dynamoDbClient);

            return () -> newTable;
        } catch (DynamoDbException e) {
            String msg = e.getClass().getSimpleName() + " while waiting for DynamoDb table creation. Table has unknown existence";
            LOG.error(msg);
            DynamoDbNonSensitiveLogger.nsErrorDynamoDb(DynamoDbErrorType.TABLE_WAIT_ON_CREATE, e);
            throw new AutoscaledProcessIllegalStateRuntimeException(msg, e);
        }
    }

    /**
     * The SDK waiter polls DescribeTable until the table exists and is active. matched() holds
     * either a response or an exception, and an empty response is treated as a creation that did
     * not finish.
     */
    private void waitForTable() {
        DescribeTableRequest tableRequest = DescribeTableRequest.builder().tableName(tableName).build();

        WaiterResponse<DescribeTableResponse> waiterResponse = dynamoDbClient.waiter().waitUntilTableExists(tableRequest);
        Optional<DescribeTableResponse> waitResponse = waiterResponse.matched().response();

        if (waitResponse.isEmpty()) {
            LOG.error("Table creation did not appear to complete. Table has unknown existence");
            DynamoDbNonSensitiveLogger.nsErrorDynamoDb(DynamoDbErrorType.TABLE_CREATE);
            throw new AutoscaledProcessIllegalStateRuntimeException("Table creation did not appear to complete. Table has unknown existence");
        }
    }

    /**
     * Turns on expiry keyed by the expireAt attribute, so DynamoDB deletes items whose expireAt
     * holds an epoch-seconds time in the past. It runs only after the waiter, because TTL cannot
     * be updated while the table is still being created. A failure is rethrown as a separate
     * exception type from creation failures.
     */
    private static void updateTimeToLive(String tableName, DynamoDbClient client) {
        TimeToLiveSpecification timeToLiveSpec = TimeToLiveSpecification.builder()
                .enabled(Boolean.TRUE)
                .attributeName("expireAt")
                .build();

        UpdateTimeToLiveRequest timeToLiveRequest = UpdateTimeToLiveRequest.builder()
                .timeToLiveSpecification(timeToLiveSpec)
                .tableName(tableName).build();

        try {
            client.updateTimeToLive(timeToLiveRequest);
        } catch (DynamoDbException e) {
            final String msg = "Unable to update time to live configuration";
            LOG.error(msg, e);
            DynamoDbNonSensitiveLogger.nsErrorDynamoDb(DynamoDbErrorType.TIME_TO_LIVE_UPDATE, e);
            throw new AutoscaledProcessTimeToLiveRuntimeException(msg, e);
        }
    }
}
