package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.AtomicCounterNotPresentException;
import com.torneno.expr.server.environment.epex.logging.DynamoDbErrorType;
import com.torneno.expr.server.environment.epex.logging.DynamoDbNonSensitiveLogger;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

import org.apache.log4j.Logger;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ConditionalCheckFailedException;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.ReturnValue;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemResponse;

final class DynamoDbAtomicOperationService {
    private static final Logger LOG = Logger.getLogger(DynamoDbAtomicOperationService.class);

    private final Table table;
    private final DynamoDbCRUDService crudService;

    /**
     * Instantiates a new Dynamo db counter operation service.
     *
     * @param initializer the initializer
     */
    DynamoDbAtomicOperationService(DynamoDbInitializer initializer) {
        Objects.requireNonNull(initializer);
        table = initializer.table();
        crudService = initializer.crudService();
    }


    /**
     * Adds the delta to the stored counter and returns the updated value.
     *
     * @param key   the key
     * @param delta the delta
     * @return the updated value
     */
    int addAndGet(DataProtocolKey key, int delta) {
        // The condition makes the update fail instead of creating a counter. That failure is
        // mapped below to AtomicCounterNotPresentException.
        UpdateItemRequest request = UpdateItemRequest.builder()
                .tableName(table.getTableName())
                .key(DynamoDbKeyUtils.makePrimaryKey(key))
                .conditionExpression(DynamoDbConstants.ATTRIBUTE_EXISTS)
                .updateExpression("set storedValue = storedValue + :incr")
                .expressionAttributeValues(Map.of(":incr", DynamoDbAttributeUtils.attributeValue(delta)))
                .returnValues(ReturnValue.UPDATED_NEW)
                .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
                .build();

        final UpdateItemResponse response;
        try {
            response = crudService.updateItem(request);
        } catch (ConditionalCheckFailedException e) {
            LOG.error("Cannot add to key, as value does not exist", e);
            DynamoDbNonSensitiveLogger.nsErrorDynamoDb(DynamoDbErrorType.MISSING_KEY_ADD_AND_GET_ERROR, e);
            throw new AtomicCounterNotPresentException("Cannot add to key, as value does not exist");
        }
        Map<String, AttributeValue> result = response.attributes();
        // A missing attribute reads as 0. The store adds without int overflow, so 2147483647 + 1
        // comes back as "2147483648" and parseInt throws NumberFormatException.
        return result.get("storedValue") == null ? 0 : Integer.parseInt(result.get("storedValue").n());
    }

    /**
     * Sets atomic counter.
     *
     * @param key   the key
     * @param value the value
     */
    void setAtomicCounter(DataProtocolKey key, int value) {
        // This writes without the existence condition used by addAndGet, so it creates or replaces
        // the counter.
        crudService.putItem(prepareItem(key, value));
    }

    /**
     * Sets atomic counter with an expiration (e.g. TTL) configuration.
     *
     * @param key          the key
     * @param value        the value
     * @param deleteConfig the delete config, whose delete-after timestamp must not be empty.
     */
    void setAtomicCounterWithExpiration(DataProtocolKey key, int value, DeleteConfig deleteConfig) {
        final Map<String, AttributeValue> item = prepareItem(key, value);
        OptionalLong deleteAfterTimestamp = deleteConfig.getDeleteAfterTimestampEpochMilli();
        // The check runs before the put, so nothing is written for an empty config.
        if (deleteAfterTimestamp.isEmpty()) {
            throw new IllegalArgumentException("Delete config must not be empty. Call deleteKeys instead");
        }
        // expireAt holds the delete-after time in epoch milliseconds.
        item.put("expireAt", DynamoDbAttributeUtils.attributeValue(deleteAfterTimestamp.getAsLong()));
        crudService.putItem(item);
    }

    /**
     * Prepare item map.
     *
     * @param key   the key
     * @param value the value
     * @return the map
     */
    private Map<String, AttributeValue> prepareItem(DataProtocolKey key, int value) {
        final Map<String, AttributeValue> item = DynamoDbItemUtils.makeEmptyItem(key);
        item.put("storedValue", DynamoDbAttributeUtils.attributeValue(value));
        return item;
    }

    /**
     * Gets atomic counter. If the counter doesn't exist, returns 0.
     *
     * @param key the key
     * @return the atomic counter
     */
    int getAtomicCounter(DataProtocolKey key) {
        Optional<Map<String, AttributeValue>> item = crudService.getItem(key, DynamoDbKeyUtils.makeSortKey(key));
        // A missing item gives 0. intValueExact throws ArithmeticException for a fractional value
        // or one outside int range. An item lacking storedValue throws NullPointerException.
        return item
                .map(itemMap -> (new BigDecimal(itemMap.get("storedValue").n()).intValueExact()))
                .orElse(0);
    }
}
