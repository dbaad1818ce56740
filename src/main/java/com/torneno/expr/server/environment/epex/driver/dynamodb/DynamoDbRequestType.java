/*
 * Sorts SDK requests into READ, WRITE or NONE by their concrete class. NONE covers anything that
 * is not a DynamoDbRequest, plus continuous-backup descriptions, backup listings and tag listings.
 * READ covers get, batch get, query, scan, the table listings and the table, limit and TTL
 * descriptions. Every other DynamoDB request, for example PutItemRequest or CreateTableRequest,
 * falls through to WRITE.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.services.dynamodb.model.BatchGetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeContinuousBackupsRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeGlobalTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeGlobalTableSettingsRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeLimitsRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTimeToLiveRequest;
import software.amazon.awssdk.services.dynamodb.model.DynamoDbRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.ListBackupsRequest;
import software.amazon.awssdk.services.dynamodb.model.ListGlobalTablesRequest;
import software.amazon.awssdk.services.dynamodb.model.ListTablesRequest;
import software.amazon.awssdk.services.dynamodb.model.ListTagsOfResourceRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;

enum DynamoDbRequestType {
    READ, WRITE, NONE;

    /**
     * The ignored check runs first, so a request is never counted as a read or write once it is
     * classed as NONE; WRITE is the default for anything not matched.
     */
    public static DynamoDbRequestType requestType(SdkRequest request) {
        if (isIgnoredRequest(request)) {
            return NONE;
        } else if (isReadRequest(request)) {
            return READ;
        } else {
            return WRITE;
        }
    }

    private static boolean isReadRequest(SdkRequest request) {
        return isGet(request) || isList(request) || request instanceof QueryRequest || request instanceof ScanRequest || isDescribeRequest(request);
    }

    private static boolean isList(SdkRequest request) {
        return request instanceof ListGlobalTablesRequest || request instanceof ListTablesRequest;
    }

    private static boolean isGet(SdkRequest request) {
        return request instanceof BatchGetItemRequest || request instanceof GetItemRequest;
    }

    private static boolean isDescribeRequest(SdkRequest request) {
        return isDescribeTable(request) || request instanceof DescribeLimitsRequest || request instanceof DescribeTimeToLiveRequest;
    }

    private static boolean isDescribeTable(SdkRequest request) {
        return request instanceof DescribeGlobalTableRequest || request instanceof DescribeGlobalTableSettingsRequest || request instanceof DescribeTableRequest;
    }

    /**
     * The non-DynamoDbRequest check must come first, since anything the DynamoDB client does not
     * handle is always NONE.
     */
    private static boolean isIgnoredRequest(SdkRequest request) {
        if (!(request instanceof DynamoDbRequest)) {
            return true; // Only looking for requests handled by DynamoDbClient
        } // Filter out operations like "Describe continuous backups"
        return request instanceof DescribeContinuousBackupsRequest || request instanceof ListBackupsRequest || request instanceof ListTagsOfResourceRequest;
    }
}
