package com.torneno.expr.server.environment.epex.driver.dynamodb;

//wrapper for a table in AWS DynamoDb
public interface Table {
    /**
     * Single abstract method, so implementations can be lambdas returning the name.
     */
    String getTableName();
}
