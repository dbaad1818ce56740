/*
 * Builds DynamoDB attribute values of string, binary, boolean, list and number type; numbers go
 * into the number field as their decimal text, since that field takes a string.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import java.util.List;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Helpers for building DynamoDB attribute values.
 */
final class DynamoDbAttributeUtils {
    private DynamoDbAttributeUtils() {
        // static utils only
    }

    /**
     * Gets current time millis attribute.
     *
     * @return the current time millis attribute
     */
    static AttributeValue getCurrentTimeMillisAttribute() {
        // Wall-clock epoch milliseconds as a number attribute, the same unit the batch service
        // compares expireAt against.
        return attributeValue(System.currentTimeMillis());
    }

    static AttributeValue attributeValue(String value) {
        return AttributeValue.builder().s(value).build();
    }

    static AttributeValue attributeValue(byte[] value) {
        return AttributeValue.builder().b(SdkBytes.fromByteArray(value)).build();
    }

    static AttributeValue attributeValue(Boolean value) {
        return AttributeValue.builder().bool(value).build();
    }

    static AttributeValue attributeValue(List<AttributeValue> value) {
        return AttributeValue.builder().l(value).build();
    }

    static AttributeValue attributeValue(int value) {
        // For example, -42 becomes the number attribute with text "-42"; the long overload below
        // does the same for wider values.
        return AttributeValue.builder().n(Integer.toString(value)).build();
    }

    static AttributeValue attributeValue(long value) {
        return AttributeValue.builder().n(Long.toString(value)).build();
    }
}
