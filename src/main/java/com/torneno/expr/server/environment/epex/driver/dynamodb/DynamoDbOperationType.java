/*
 * Classifies a DynamoDB operation name as READ, WRITE or NONE through the SDK's OperationName
 * enum; a null or unknown name yields NONE, so the method never throws.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import software.amazon.awssdk.enhanced.dynamodb.internal.operations.OperationName;

enum DynamoDbOperationType {

  READ,
  WRITE,
  NONE;

  /**
   * Lookup from operation label to OperationName, built once during static initialization and only read afterwards.
   */
  private static final Map<String, OperationName> LABEL_TO_OPERATION_NAME = Stream
      .of(OperationName.values())
      .collect(Collectors.toMap(OperationName::label, v -> v));

  public static DynamoDbOperationType operationType(String operationName) {
    if (operationName == null) {
      return NONE;
    }

    // The name is matched against operation labels first, using the map built at class
    // initialization.
    OperationName opName = LABEL_TO_OPERATION_NAME.get(operationName);
    if (opName == null) {
      try {
        // If no label matches, the enum constant name is tried; IllegalArgumentException from an
        // unknown name becomes OperationName.NONE.
        opName = OperationName.valueOf(operationName);
      } catch (IllegalArgumentException e) {
        opName = OperationName.NONE;
      }
    }

    DynamoDbOperationType type;
    switch (opName) {
      case SCAN:
      case QUERY:
      case GET_ITEM:
      case BATCH_GET_ITEM:
      case DESCRIBE_TABLE:
      case TRANSACT_GET_ITEMS:
        type = READ;
        break;
      case CREATE_TABLE:
      case DELETE_TABLE:
      case BATCH_WRITE_ITEM:
      case DELETE_ITEM:
      case PUT_ITEM:
      case UPDATE_ITEM:
      case TRANSACT_WRITE_ITEMS:
        type = WRITE;
        break;
      // Any operation not listed above, including OperationName.NONE, is classified as NONE.
      default:
        type = NONE;
        break;
    }
    return type;
  }

}
