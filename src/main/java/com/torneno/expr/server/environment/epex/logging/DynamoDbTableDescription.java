package com.torneno.expr.server.environment.epex.logging;

import java.time.Instant;

/** What DynamoDB tells of the EPEx table: sizes, capacities and settings of the table and its indexes. */
public record DynamoDbTableDescription(String name, long sizeInBytes, long itemCount, long rcu, long wcu,
    String sseType, long gsiSizeInBytes, long gsiItemCount, long gsiRcu, long gsiWcu, boolean deleteProtection,
    Instant creationDateTime) {}
