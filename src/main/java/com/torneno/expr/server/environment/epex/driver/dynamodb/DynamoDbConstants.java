package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.expr.Domain;
import com.torneno.expr.server.environment.epex.binding.PropertyVariable;
import com.torneno.expr.server.environment.epex.binding.StaticScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import software.amazon.awssdk.enhanced.dynamodb.Expression;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;

/**
 * Constants that are specific to DynamoDB, or that are shared between the
 * different classes that interact with DynamoDB
 */
final class DynamoDbConstants {
  static final String EPEX_DEV_TABLE = "epex-dev-table";

  /**
   * Generic delimiter used to delimit fields within a string.
   */
  static final String GENERIC_KEY_DELIMITER = "!";

  /**
   * Key used in the value map to store the NativeValue for expressionable values
   */
  static final String NATIVE_VALUE_KEY = "#v";
  /**
   * Key used in the value map to store the NativeTypeName for expressionable values.
   */
  static final String NATIVE_TYPE_KEY = "#t";
  /**
   * Key used in the value map to store whether the NativeValue is compressed.
   */
  static final String COMPRESSED_KEY = "#c";
  /**
   * Property describing the part number.
   */
  static final String PART_ATTRIBUTE = "partNumber";
  /**
   * Property describing the partitionKey (primary key).
   */
  static final String PARTITION_KEY = "partitionKey";
  /**
   * Property describing the sortKey (secondary key).
   */
  static final String SORT_KEY = "sortKey";
  /**
   * Property describing if this entity is a key-pointer to another part storage.
   */
  static final String POINTER_ATTRIBUTE = "pointer";
  /**
   * Domain for native values/driver-known keys in the epex.
   */
  static final String NATIVE_PP_MAP = Domain.DRIVER.getDomainName() + GENERIC_KEY_DELIMITER + Domain.PP.getDomainName();
  /**
   * Built like NATIVE_PP_MAP: the driver domain name, the delimiter "!", then the TP domain name.
   * The next constant does the same for PM.
   */
  static final String NATIVE_TP_MAP = Domain.DRIVER.getDomainName() + GENERIC_KEY_DELIMITER + Domain.TP.getDomainName();
  static final String NATIVE_PM_MAP = Domain.DRIVER.getDomainName() + GENERIC_KEY_DELIMITER + Domain.PM.getDomainName();
  /**
   * Sort key used for synchronous child field of PP.
   */
  static final String SYNC_CHILD_KEY_SK = PropertyVariable.PP_SYNC_CHILD_PROCESS_UUID.getId().toString();
  /**
   * Sort key used for asynchronous child field of PP.
   */
  static final String ASYNC_CHILD_KEY_SK = PropertyVariable.PP_ASYNC_CHILD_PROCESS_UUID.getId().toString();
  /**
   * Placeholder names must match the keys given in the expression attribute values; the multi-part
   * driver writes ":e" directly.
   */
  static final String INCR_PARAM = ":incr";
  static final String TTL_PARAM = ":e";
  /**
   * Operators carry their own spaces so fragments can be joined directly, e.g. "partitionKey =
   * :partition_key".
   */
  static final String OR = " OR ";
  static final String AND = " AND ";
  static final String EQUALS = " = ";
  static final String GREATER_THAN = " > ";
  static final String BETWEEN = " BETWEEN ";
  static final String OPEN_PAREN = "(";
  static final String CLOSE_PAREN = ")";
  static final String COLON = ":";
  static final String POUND = "#";
  static final String SET = "set ";
  static final String SET_TRIMMED = SET.trim();
  /**
   * The multi-part driver uses this attribute name as a literal, so the two must change together.
   */
  static final String VALUE = "storedValue";
  /**
   * Placeholders match GSI1_PK_PROJECTION and GSI1_SK_PROJECTION, which are the GSI names in lower
   * case after "#".
   */
  static final String INDEX_PROC_PROPS_UPDATE_EXPR = "set #gsi1pk = :gsi1pk, #gsi1sk = :gsi1sk";
  /**
   * Expands to "set storedValue = storedValue + :incr"; :incr must be bound as a number.
   */
  static final String ATOMIC_INCREMENT_EXPRESSION = SET + VALUE + " = " + VALUE + " + " + INCR_PARAM;
  /**
   * Attribute holding the TTL for keys.
   */
  public static final String TIME_TO_LIVE = "expireAt";
  /**
   * Update expression setting the TTL of an item.
   */
  static final String SET_TIME_TO_LIVE_EXPRESSION = SET + TIME_TO_LIVE + EQUALS + TTL_PARAM;
  /**
   * Filter expression to only return items in which the item is not expired and the item is not a part.
   */
  static final String FILTER_EXPIRED_ITEMS_AND_PARTS_EXPRESSION =
      String.format(
          OPEN_PAREN + DynamoDbConstants.ATTRIBUTE_NOT_EXISTS_FORMAT
              + " or " + TIME_TO_LIVE + GREATER_THAN + TTL_PARAM + CLOSE_PAREN
              + " and " + DynamoDbConstants.ATTRIBUTE_NOT_EXISTS_FORMAT, TIME_TO_LIVE, PART_ATTRIBUTE);
  /**
   * Used by qualified name in FILTER_EXPIRED_ITEMS_AND_PARTS_EXPRESSION, which is declared
   * earlier. That works because this is a compile-time constant. If it stopped being one, the
   * earlier initializer would see null.
   */
  static final String ATTRIBUTE_EXISTS_FORMAT = "attribute_exists(%s)";
  static final String ATTRIBUTE_NOT_EXISTS_FORMAT = "attribute_not_exists(%s)";
  /**
   * Condition that the key does not already exist.
   */
  static final String ATTRIBUTE_NOT_EXISTS = String.format(ATTRIBUTE_NOT_EXISTS_FORMAT, PARTITION_KEY);
  /**
   * Condition that the key already exists.
   */
  static final String ATTRIBUTE_EXISTS = String.format(ATTRIBUTE_EXISTS_FORMAT, PARTITION_KEY);
  /**
   * Filter expression asserting that the value associated with the key in the table is not, itself, a pointer
   * to another key in the table (which is known as the surrogate part storage).
   */
  static final String ATTRIBUTE_NOT_EXISTS_POINTER = String.format(ATTRIBUTE_NOT_EXISTS_FORMAT, POINTER_ATTRIBUTE);
  /**
   * String substitution for partitionKey used in queries.
   */
  static final String PK_STRING_SUBSTITUTION = ":partition_key";
  /**
   * String substitution for sortKey used in queries.
   */
  static final String SK_STRING_SUBSTITUTION = ":sort_key";
  /**
   * Expression to assert on a partitionKey existing
   */
  static final String PARTITION_KEY_EQUALS_EXPRESSION = PARTITION_KEY + EQUALS + PK_STRING_SUBSTITUTION;
  /**
   * Filter expression projecting only items in a query that are parts.
   */
  static final String IS_PART_EXPRESSION = String.format(ATTRIBUTE_EXISTS_FORMAT, PART_ATTRIBUTE);
  /**
   * Equals query against just the partition key itself. Key condition expression to query
   * items in the table given a partition key.
   */
  static final String QUERY_ITEMS_BY_PARTITION_KEY = PARTITION_KEY + EQUALS + PK_STRING_SUBSTITUTION;
  /**
   * Prefix query against the partition key and sort key. Key condition expression to query
   * items in the table given a partition key and sort key prefix.
   */
  static final String PREFIX_QUERY_KEY_CONDITION_EXPRESSION = PARTITION_KEY + EQUALS + PK_STRING_SUBSTITUTION + AND + "begins_with"
      + OPEN_PAREN + SORT_KEY + ", " + SK_STRING_SUBSTITUTION + CLOSE_PAREN;
  /**
   * Projection expression to retrieve only partitionkey, sortkey, and value - the bare bones attributes of the dictionary.
   * Be careful changing.
   */
  static final String PARTITION_SORTKEY_VALUE_PROJECTION = PARTITION_KEY + "," + SORT_KEY + "," + VALUE;
  /**
   * Suffix used in substitutions to denote a substitution for a native value.
   */
  static final String NATIVE_VALUE_PARAM_IDENTIFIER = "NativeValue";
  /**
   * Suffix used in substitutions to denote a substitution for a mapped/remapped name.
   */
  static final String MAPPED_EXPRESSION_NAME_IDENTIFIER = "Mapped";
  /**
   * Substitution for the partiton key name.
   */
  static final String PARTITION_KEY_PROJECTION = POUND + "pk";
  /**
   * Substitution for the sort key name.
   */
  static final String SORT_KEY_PROJECTION = POUND + "sk";
  /**
   * Substitution for name.
   */
  static final String NAME_PROJECTION = POUND + "name";
  /**
   * Substitution for nativeValue, regardless of where it occurs.
   */
  static final String NATIVE_VALUE_PROJECTION = POUND + "nativeValue";
  static final String NAME_SEARCH_QUERY_PARAM = ":nameSearchQuery";
  static final String ISO_START_SUBSTITUTION = ":isoStart";
  static final String ISO_END_SUBSTITUTION = ":isoEnd";
  /**
   * Expands to "contains(#name.#nativeValue,:nameSearchQuery)". It tests the nested native value
   * inside the name map, not the map itself.
   */
  static final String PROCESS_SEARCH_QUERY_FILTER_EXPRESSION = String.format("contains(%s.%s,%s)", NAME_PROJECTION, NATIVE_VALUE_PROJECTION,
      NAME_SEARCH_QUERY_PARAM);
  /**
   * Builds a native insert condition: the base expression, OR none of the given attributes exist.
   */
  static final BiFunction<String, Set<String>, String> NATIVE_INSERT_CONDITION = (baseExpression, attributes) -> {
    // Gives base OR (all attributes absent). The set's order only changes the order of the AND
    // terms, not the result.
    List<Expression> expressions = new ArrayList<>();

    // First condition - whatever it is
    expressions.add(Expression.builder().expression(baseExpression).build());
    // OR'ed
    List<Expression> andExpressions = attributes.stream()
        .map(attribute -> Expression.builder().expression(String.format(ATTRIBUTE_NOT_EXISTS_FORMAT, attribute)).build()).toList();
    expressions.add(Expression.and(andExpressions));

    return Expression.or(expressions).expression();
  };
  /**
   * Builds a native update condition: the base expression AND all of the given attributes exist.
   */
  static final BiFunction<String, Set<String>, String> NATIVE_UPDATE_CONDITION = (baseExpression, attributes) -> {
    // Gives base AND every attribute present; each attribute adds one attribute_exists term.
    List<Expression> expressions = new ArrayList<>();

    // First condition - whatever it is
    expressions.add(Expression.builder().expression(baseExpression).build());
    // Should perform on all of them to ensure they exist
    attributes.forEach(s -> expressions.add(Expression.builder().expression(String.format(ATTRIBUTE_EXISTS_FORMAT, s)).build()));

    return Expression.and(expressions).expression();
  };
  /**
   * General error message for a failed upsert
   */
  static final String UPSERT_ERROR = "Cannot perform upsert on key.";
  /**
   * Error message when a request is throttled due to insufficient read capacity units.
   */
  static final String READ_THROTTLE_ERROR = "Driver read throttled due to capacity limits.";
  /**
   * Error message when a request is throttled due to insufficient write capacity units.
   */
  static final String WRITE_THROTTLE_ERROR = "Driver write throttled due to capacity limits.";
  /**
   * General error message for an insert against an already existing key
   */
  static final String DUPLICATE_KEY_INSERT_ERROR = "Cannot insert key, already exists.";
  /**
   * General error message for an update against a non-existent key
   */
  static final String MISSING_KEY_UPDATE_ERROR = "Cannot update key, as key does not exist.";
  /**
   * Default data type of the table primary key attributes.
   */
  static final ScalarAttributeType KEY_TYPE = ScalarAttributeType.S;
  /**
   * Name of the first global secondary index.
   */
  static final String GSI1_NAME = "GSI1";
  /**
   * Partition and sort key attributes of GSI1.
   */
  static final String GSI1_PK = "GSI1PK";
  static final String GSI1_SK = "GSI1SK";
  /**
   * GSI1 metadata field holding the model version.
   */
  static final String GSI1_MODEL_VERSION = "modelversion";
  /**
   * GSIs for projection.
   */
  static final String GSI1_PK_PROJECTION = POUND + GSI1_PK.toLowerCase();
  /**
   * Gives "#gsi1pk", "#gsi1sk" and "#modelversion"; the name map must bind each to the real
   * attribute.
   */
  static final String GSI1_SK_PROJECTION = POUND + GSI1_SK.toLowerCase();
  static final String GSI1_MODEL_VERSION_PROJECTION = POUND + GSI1_MODEL_VERSION.toLowerCase();
  /**
   * List of key attributes in the case of a key table only projection.
   */
  static final List<String> KEY_ATTRS = List.of(PARTITION_KEY, SORT_KEY, GSI1_PK, GSI1_SK);
  /**
   * GSI1PK - {M}odelID (Partition Key) marker.
   */
  static final String GSI1_PK_MODEL_UUID_MARKER = "M";
  /**
   * GSI1PK - {S}tate (Partition Key) marker for the derived state.
   */
  static final String GSI1_PK_DERIVED_STATE_MARKER = "S";
  /**
   * GSI1PK - {H}ash (Partition Key) marker.
   */
  static final String GSI1_PK_HASH_MARKER = "H";
  /**
   * GSI1SK - {T}imestamp (Sort Key) marker.
   */
  static final String GSI1_SK_TIME_MARKER = "T";
  /**
   * List of projected attributes into the global index.
   */
  static final List<String> GSI1_PROJECTED_ATTRS = List.of(
      StaticScope.PP_STATE.getKey(), StaticScope.PP_NAME.getKey(), StaticScope.PP_INITIATOR.getKey(),
      StaticScope.PP_START_TIME.getKey(), StaticScope.PP_END_TIME.getKey(), StaticScope.PP_ENQUEUE_TIME.getKey(),
      StaticScope.PP_ERROR_COUNT.getKey(), StaticScope.PP_MODEL_VERSION.getKey(), StaticScope.PP_BULK_FILTER_ALLOWLIST.getKey()
  );
  /**
   * Timestamp attribute for sort key of string type.
   */
  static final String GSI1_SK_TIMESTAMP = "sortablestarttime";
  /**
   * Error count state attribute key
   */
  static final String ERROR_CODE_STATE_ATTR = "errorcount";

  /**
   * Error count state attribute substitution (used in queries)
   */
  static final String ERROR_CODE_STATE_PROJECTION = POUND + ERROR_CODE_STATE_ATTR;

  static final String ERROR_SEARCH_QUERY_PARAM = ":errorSearchCount";

  static final String STATE_PROJECTION = POUND + "state";
  static final String STATE_SEARCH_QUERY_PARAM = ":stateSearchQuery";
  /**
   * Expands to "#gsi1pk = :partition_key AND #gsi1sk BETWEEN :isoStart AND :isoEnd"; DynamoDB
   * BETWEEN includes both bounds.
   */
  static final String PROCESS_SEARCH_QUERY_KEY_CONDITION_EXPRESSION = GSI1_PK_PROJECTION + EQUALS + PK_STRING_SUBSTITUTION + AND + GSI1_SK_PROJECTION
      + BETWEEN + ISO_START_SUBSTITUTION + AND + ISO_END_SUBSTITUTION;
  static final String PROCESS_STATE_QUERY_FILTER_EXPRESSION = STATE_PROJECTION + "." + NATIVE_VALUE_PROJECTION + EQUALS
      + STATE_SEARCH_QUERY_PARAM;
  /**
   * This filter tests for an exact error count, e.g. 0; the next one keeps counts greater than the
   * bound.
   */
  static final String ERROR_COUNT_QUERY_FILTER_EXPRESSION_NO_ERRORS = ERROR_CODE_STATE_PROJECTION + "." + NATIVE_VALUE_PROJECTION + EQUALS
      + ERROR_SEARCH_QUERY_PARAM;
  static final String ERROR_COUNT_QUERY_FILTER_EXPRESSION_WITH_ERRORS = ERROR_CODE_STATE_PROJECTION + "." + NATIVE_VALUE_PROJECTION + GREATER_THAN
      + ERROR_SEARCH_QUERY_PARAM;
  static final int DEFAULT_MISSING_ATOMIC_INT = 0;
  /**
   * These are DynamoDB's per-request item limits for BatchWriteItem and BatchGetItem.
   */
  static final int MAX_ITEMS_PER_BATCH_WRITE = 25;
  static final int MAX_ITEMS_PER_BATCH_READ = 100;
  private static final String EPEX_KEY_PREFIX = "epex_";
  /**
   * Example: SITE_ID 1234 gives "epex_1234", whose length, 9, is stored below.
   */
  static final String FULL_KEY_PREFIX = EPEX_KEY_PREFIX + DynamoDbConfiguration.SITE_ID;
  static final int FULL_KEY_PREFIX_LENGTH = FULL_KEY_PREFIX.length();
  /**
   * Key of the site tag applied to AWS resources.
   */
  static final String AWS_CUSTOMER_SITE_ID_TAG = "appian:customer-site-id";
  /**
   * Key prefix for control signals
   */
  private static final String FULL_CONTROL_SIGNAL_KEY_PREFIX = EPEX_KEY_PREFIX + DynamoDbConfiguration.SITE_ID + "_control_signal";
  /**
   * AttributeValue representation of the FULL_CONTROL_SIGNAL_KEY_PREFIX.
   */
  static AttributeValue controlSignalPartitionKeyAttribute = DynamoDbAttributeUtils.attributeValue(FULL_CONTROL_SIGNAL_KEY_PREFIX);
  /**
   * Excludes {part} number.
   */
  static final String FULL_MULTI_PART_KEY_PREFIX = EPEX_KEY_PREFIX + DynamoDbConfiguration.SITE_ID + "#multi#part#driver#%s#".formatted(
      DynamoDbConfiguration.SITE_ID % 200);
  /**
   * Strings stored in DynamoDb to denote the errored derived states.
   */
  public static final String LEGACY_ERRORED_DERIVED_STATE = "LEGACY_ERRORED";
  /**
   * Both strings are stored values, so renaming them would no longer match states that are already
   * stored.
   */
  public static final String ERRORED_DERIVED_STATE = "ERRORED";
  /**
   * Number of selectable derived states.
   */
  public static final int NUM_SELECTABLE_STATES = 4;
  /**
   * Number of non-selectable legacy derived states.
   */
  public static final int NUM_LEGACY_STATES = 1;

  /**
   * Holds only constants and is never instantiated.
   */
  private DynamoDbConstants() {

  }
}
