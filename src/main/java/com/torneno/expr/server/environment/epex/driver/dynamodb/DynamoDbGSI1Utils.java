/*
 * Builds the string keys and filter expressions for querying a DynamoDB global secondary index of
 * process properties, and converts attribute values read back from it. Keys are concatenations of
 * components shaped name!id!. The partition key joins the model UUID, derived state and a hash
 * partition after a fixed prefix, and the sort key holds a millisecond timestamp. The filter
 * helpers share a caller-owned StringBuilder and two placeholder maps, and each adds its
 * placeholders and appends one condition.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.control.ProcessErrorStateFilter;
import com.torneno.expr.server.environment.epex.driver.DriverByteValueTransformer;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

public final class DynamoDbGSI1Utils {
  public static final int DEFAULT_PAGE_SIZE = 25;
  public static final ChronoUnit GSI1_SORT_KEY_GRANULARITY = ChronoUnit.MILLIS;
  /**
   * Writes exactly three fractional digits every time, so keys have a fixed width; parsing is
   * case-insensitive and strict.
   */
  public static final DateTimeFormatter GSI_SORT_KEY_TIME_FORMATTER =
     new DateTimeFormatterBuilder()
      .parseCaseInsensitive()
      .appendInstant(3)
      .toFormatter()
      .withResolverStyle(ResolverStyle.STRICT);

  private DynamoDbGSI1Utils() {
    // Avoids calling constructor.
  }

  /**
   * Only the name is checked for the ! delimiter; for example ("M", "abc") gives "M!abc!".
   */
  static String keyComponent(String componentName, String identifier) {
    EPExPreconditions.checkArgument(
        !componentName.contains("!"), "componentName cannot contain !");
    return componentName + "!" + identifier + "!";
  }

  static AttributeValue makeGSI1PartitionKeyForProcessPropertiesIndex(ProcessPropertiesIndexKey indexKey, int partitions) {
    String modelUuid = indexKey.outerDefinitionUUID().toString();
    String derivedState = indexKey.derivedState();
    UUID processUuid = indexKey.outerRuntimeUUID();
    return makeGSI1PartitionKeyForProcessPropertiesIndex(modelUuid, derivedState, getProcessPartition(processUuid, partitions));
  }

  static AttributeValue makeGSI1PartitionKeyForProcessPropertiesIndex(
      String modelUuid, String derivedState, long partition) {
    String modelKey = keyComponent("M", modelUuid);
    String derivedStateKey = keyComponent("S", derivedState);
    String hash = keyComponent("H", Long.toString(partition));

    // The key reads prefix + M!<model>!S!<state>!H!<partition>!, with the prefix taken from
    // DynamoDbConstants.FULL_KEY_PREFIX.
    return DynamoDbAttributeUtils.attributeValue(DynamoDbConstants.FULL_KEY_PREFIX + modelKey + derivedStateKey + hash);
  }

  public static long getProcessPartition(UUID processUuid, int partitions) {
    // XOR folds both halves of the UUID into one long before it is reduced.
    long bits = processUuid.getMostSignificantBits() ^ processUuid.getLeastSignificantBits();
    // Java's % keeps the sign of the dividend, so adding partitions and reducing again keeps the
    // result in [0, partitions). For bits = -7 and partitions = 4: -7 % 4 = -3, then (-3 + 4) % 4
    // = 1. A partitions value of zero throws ArithmeticException.
    return ((bits % partitions) + partitions) % partitions;
  }

  /**
   * Truncation to milliseconds makes query bounds share the format of stored sort keys built in
   * makeGSI1SortKeyForProcessPropertiesIndex.
   */
  static AttributeValue makeGSI1SortKeyForQuery(Instant timestamp) {
    String skAttributes =
        keyComponent("T", GSI_SORT_KEY_TIME_FORMATTER.format(timestamp.truncatedTo(GSI1_SORT_KEY_GRANULARITY)));
    return DynamoDbAttributeUtils.attributeValue(skAttributes);
  }

  static AttributeValue makeGSI1SortKeyForProcessPropertiesIndex(ProcessPropertiesIndexKey indexKey) {
    String time = keyComponent("T", GSI_SORT_KEY_TIME_FORMATTER.format(indexKey.time().truncatedTo(GSI1_SORT_KEY_GRANULARITY)));
    return DynamoDbAttributeUtils.attributeValue(time);
  }

  static Value parseValueFromGSI1SortKey(AttributeValue sortKey) {
    // Drops the two-character T! prefix and the trailing !, which works because the component name
    // is a single character.
    String timestampString = sortKey.s().substring(2, sortKey.s().length() - 1);
    Instant startTimeInstant = GSI_SORT_KEY_TIME_FORMATTER.parse(timestampString, Instant::from);
    return Type.TIMESTAMP.valueOf(Cast.toKTimestamp(startTimeInstant.toEpochMilli()));
  }

  static Value attributeValueToValue(AttributeValue attributeValue) {
    AttributeValue.Type type = attributeValue.type();
    if (AttributeValue.Type.N == type) {
      // Numbers are read as int, so a decimal or out-of-range value throws NumberFormatException.
      return Type.INTEGER.valueOf(Integer.parseInt(attributeValue.n()));
    }
    if (AttributeValue.Type.M == type) {
      return DynamoDbItemUtils.getValueFromStorageMap(attributeValue.m());
    }
    if (AttributeValue.Type.B == type) {
      // Binary attributes hold compressed JSON, which is decompressed before the same untyped JSON
      // parse used for strings.
      String jsonValue = DriverByteValueTransformer.decompressBytes(attributeValue.b().asByteArray());
      return DriverJsonValueTransformer.fromJsonUntyped(jsonValue).getRuntimeValue();
    }
    if (AttributeValue.Type.S == type) {
      return DriverJsonValueTransformer.fromJsonUntyped(attributeValue.s()).getRuntimeValue();
    }
    // Any other attribute type, such as a list or boolean, is rejected.
    throw new ScopeStoreRuntimeException("Received unexpected type (" + attributeValue.type() + ") from Dynamo Item.");
  }

  static void appendExpressionCondition(StringBuilder filterExpression, String conditionToAdd) {
    // The connector is written only after an existing condition, so the first condition has no
    // leading operator.
    if (!filterExpression.isEmpty()) {
      filterExpression.append(conditionToAdd);
    }
  }

  static void addNameFilterExpression(
      Map<String, String> attributeNameSubstitutions,
      Map<String, AttributeValue> attributeValues,
      String nameSearchQuery,
      StringBuilder filterExpression) {
    AttributeValue nameAttrVal = DynamoDbAttributeUtils.attributeValue(nameSearchQuery);
    // #name resolves to the name property's key. Like the other filters, this one also maps
    // #nativeValue to #v, and repeated puts store the same value.
    attributeNameSubstitutions.put("#name", StaticScope.PP_NAME.getKey());
    // NAME is a map-type and its value is stored under #v.
    attributeNameSubstitutions.put("#nativeValue", "#v");
    attributeValues.put(":nameSearchQuery", nameAttrVal);
    // Appended without a connector, unlike the error and state filters.
    filterExpression.append("contains(#name.#nativeValue,:nameSearchQuery)");
  }

  static void addErrorCodeFilterExpression(
      Map<String, String> attributeNameSubstitutions,
      Map<String, AttributeValue> attributeValues,
      StringBuilder filterExpression,
      int errorCode,
      String errorExistenceExpression,
      String errorCountFilterExpression) {
    attributeNameSubstitutions.put("#errorcount", "errorcount");
    // The error count is a map-type and its value is stored under #v.
    attributeNameSubstitutions.put("#nativeValue", "#v");

    // Append the error filter expression in an 'AND' operation to the existing filter expression.
    attributeValues.put(":errorSearchCount", DynamoDbAttributeUtils.attributeValue(0));
    appendExpressionCondition(filterExpression, " AND ");

    // Calculate the error filter expression based on error filter matching criteria.
    filterExpression.append("(");
    filterExpression.append(errorExistenceExpression);
    // For HAS_ERRORS the result is (existence AND count); any other code gives (existence OR
    // count). Both expressions come from the caller and can refer to :errorSearchCount, which is
    // bound to 0 above.
    String conditional =
        errorCode == ProcessErrorStateFilter.HAS_ERRORS.getCode() ? " AND " : " OR ";
    filterExpression.append(conditional);
    filterExpression.append(errorCountFilterExpression);
    filterExpression.append(")");
  }

  static void addImprovedStateFiltersToExpression(
      Map<String, String> attributeNameSubstitutions,
      Map<String, AttributeValue> attributeValues,
      String[] improvedStates,
      StringBuilder filterExpression) {
    appendExpressionCondition(filterExpression, " AND ");
    attributeNameSubstitutions.put("#state", StaticScope.PP_STATE.getKey());
    attributeNameSubstitutions.put("#nativeValue", "#v");
    StringBuilder stateFilterString = new StringBuilder();
    int queryParamCounter = 0;
    for (String state : improvedStates) {
      // Joins the per-state equalities with OR inside a separate builder.
      appendExpressionCondition(stateFilterString, " OR ");
      // Each state name becomes its numeric ProcessState code and is bound under its own numbered
      // placeholder, such as :stateSearchQuery0.
      AttributeValue stateAttributeVal =
          DynamoDbAttributeUtils.attributeValue(ProcessState.getProcessStateFromName(state).getCode());
      attributeValues.put(":stateSearchQuery" + queryParamCounter, stateAttributeVal);
      stateFilterString
          .append(
              "#state.#nativeValue = :stateSearchQuery"
          )
              .append(queryParamCounter);
      queryParamCounter++;
    }

    // With two or more states the OR chain is parenthesized so it binds as one term against the
    // outer AND. For [A, B] this yields (#state.#nativeValue = :stateSearchQuery0 OR
    // #state.#nativeValue = :stateSearchQuery1).
    if (improvedStates.length > 1) {
      stateFilterString.insert(0, "(");
      stateFilterString.append(")");
    }
    filterExpression.append(stateFilterString);
  }
}
