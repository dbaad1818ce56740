/*
 * Gathers the DynamoDB client, table and configuration that the driver's services need, and builds
 * the capacity recorder and CRUD service from them. The constructor rejects a null client, table
 * or configuration. The accessors always hand back these same instances, so the CRUD service and
 * the GSI service built from one initializer record consumed capacity into one recorder.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.expr.server.environment.epex.StorageDomain;

import java.util.Objects;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;

public final class DynamoDbInitializer {
  private final DynamoDbClient dynamoDBClient;
  private final Table table;
  private final DynamoDbConfiguration configuration;
  private final DynamoDbCRUDService crudService;
  private final DynamoDbCapacityRecorder capacityRecorder;
  
  DynamoDbInitializer(DynamoDbClient dynamoDBClient, Table table, DynamoDbConfiguration configuration, StorageDomain storageDomain) { 
    this.dynamoDBClient = Objects.requireNonNull(dynamoDBClient, "dynamoDBClient must not be null"); 
    this.table = Objects.requireNonNull(table, "table must not be null"); 
    this.configuration = Objects.requireNonNull(configuration, "configuration must not be null"); 
    // Built before the CRUD service because that service takes this recorder as an argument.
    this.capacityRecorder = new DynamoDbCapacityRecorder(storageDomain);
    this.crudService = new DynamoDbCRUDService(dynamoDBClient, table, this.capacityRecorder);
  }

  DynamoDbClient dynamoDBClient() {
    return dynamoDBClient;
  }

  Table table() {
    return table;
  }

  DynamoDbConfiguration configuration() {
    return configuration;
  }
  
  DynamoDbCRUDService crudService() {
    return crudService;
  }

  DynamoDbCapacityRecorder capacityRecorder() {
    return capacityRecorder;
  } 
}
