/*
 * Gathers field updates into one DynamoDB SET update expression, plus the attribute name and value
 * maps that its placeholders refer to, and keeps a running byte estimate of the values written.
 * Callers add fields through addMapUpdates or addFieldUpdate, may add an expiry through
 * setDeleteConfig or setTtlFromTimestamp, and then read the expression, both maps and the byte
 * total to build the request. Each field becomes a clause "#<name>Mapped = :<name>NativeValue".
 * Null, string, locale-string and numeric values are stored as a map of type name and typed value.
 * Any other value, or one whose native conversion throws, is stored as its JSON serialization.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.data.BigNumber;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.driver.ByteConsumer;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDataProtocol;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.logging.DynamoDbNonSensitiveLogger;
import com.torneno.suiteapi.common.LocaleString;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.StringJoiner;
import java.util.function.LongConsumer;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Builds an Expression and Fill-In Attributes for use with DynamoDB to mimic the
 * functionality of an SQL MERGE INTO statement.
 */
final class DynamoDbSetExpressionBuilder {
    private static final Logger LOG = Logger.getLogger(DynamoDbSetExpressionBuilder.class);

    /**
     * Adds up the estimated bytes of every value added through addFieldUpdate, which
     * getUpdateByteSize reports; the expiry timestamp is not counted.
     */
    private final ByteConsumer byteConsumer;

    /**
     * Expression mapping from Attribute String to Expression String (i.e., an alias).
     * These are used in Update Expressions as
     * {@code UpdateExpression("SET ":key" = ":value"", ex.getExpression())}.
     */
    private final Map<String, String> expressionMapping = Maps.newLinkedHashMap();

    /**
     * Keyed by ":...NativeValue" placeholders and by ":e" for the expiry. Field placeholders
     * always end in "NativeValue", so they never clash with ":e".
     */
    private final HashMap<String, AttributeValue> attributeValueMap;
    /**
     * Maps each "#...Mapped" placeholder back to the original, unsanitized key. addFieldUpdate
     * also reads it to tell a repeated key from a different key that sanitizes to the same name.
     * The literal "expireAt" is never entered here.
     */
    private final HashMap<String, String> attributeNameMap;

    DynamoDbSetExpressionBuilder() {
        this.byteConsumer = new ByteConsumer();
        this.attributeValueMap = new HashMap<>();
        this.attributeNameMap = new HashMap<>();
    }

    /**
     * Matches every character that is not an ASCII letter or digit, so for example "rel.id-1" is
     * reduced to "relid1" before it is used in a placeholder.
     */
    private static final Pattern ALPHA_NUMERIC_PATTERN = Pattern.compile("[^a-zA-Z0-9]");

    /**
     * Adds every key of the dictionary, in the order getKeys returns them; a null map throws
     * NullPointerException.
     */
    public void addMapUpdates(ImmutableDictionary map) {
        Objects.requireNonNull(map);

        for (String mapKey : map.getKeys()) {
            // simplify so that expressions can handle any value of relIds (i.e., handle the periods)
            addFieldUpdate(mapKey, map.getValue(mapKey));
        }
    }


    /**
     * Adding the same key again reuses its placeholders and replaces its value; a key with no
     * letters or digits yields the name "#Mapped".
     */
    public void addFieldUpdate(String key, Value value) {
        String alphaNumericMapKey = ALPHA_NUMERIC_PATTERN.matcher(key)
            .replaceAll("");
        // set mapping for Expression Attribute "name"
        String uniqueName = alphaNumericMapKey;
        String expressionName = mapToExpressionName(uniqueName);
        // Resolves sanitizing collisions by appending 1, 2, ... For example, "a.b" takes
        // "#abMapped"; a later "a-b" finds "#abMapped" held by "a.b" and moves on to "#ab1Mapped".
        for (int suffix = 1; attributeNameMap.containsKey(expressionName)
            && !key.equals(attributeNameMap.get(expressionName)); suffix++) {
            uniqueName = alphaNumericMapKey + suffix;
            expressionName = mapToExpressionName(uniqueName);
        }
        // Built from the same unique name, so each name placeholder has a matching value
        // placeholder.
        String nativeIdentifier = makeNativeParamIdentifier(uniqueName);

        // set the group mapping
        expressionMapping.put(expressionName, nativeIdentifier);
        // DynamoDB substitutes this original key for the placeholder, and the collision loop above
        // checks against it.
        attributeNameMap.put(expressionName, key);

        // add nested group elements to the native value parameter
        attributeValueMap.put(
            nativeIdentifier,
            getNativeMapAttributeValue(value, byteConsumer));
    }

    /**
     * Translates a map key to a valid expression name, safe from reserved words.
     */
    private static String mapToExpressionName(String name) {
        // In DynamoDB expressions a leading '#' marks an attribute-name placeholder, which keeps
        // keys that are reserved words usable.
        return '#' + name + "Mapped";
    }

    /**
     * Translates a map key to a valid expression value identifier.
     */
    private static String makeNativeParamIdentifier(String name) {
        // In DynamoDB expressions a leading ':' marks a value placeholder.
        return ':' + name + "NativeValue";
    }

    /**
     * An empty timestamp throws IllegalArgumentException instead of setting an expiry.
     */
    public void setDeleteConfig(DeleteConfig deleteConfig) {
        OptionalLong deleteTimestamp = deleteConfig.getDeleteAfterTimestampEpochMilli();

        if (deleteTimestamp.isEmpty()) {
            throw new IllegalArgumentException("deleteConfig must not be empty. Call deleteKeys instead");
        }

        setTtlFromTimestamp(deleteTimestamp.getAsLong());
    }

    /**
     * Writes the epoch-millisecond value under ":e" and assigns it to the literal attribute
     * "expireAt". A second call overwrites both entries, and a null argument throws
     * NullPointerException when it is unboxed.
     */
    public void setTtlFromTimestamp(Long deleteTimestamp) {
        this.attributeValueMap.put(":e", DynamoDbAttributeUtils.attributeValue(deleteTimestamp.longValue()));
        this.expressionMapping.put("expireAt", ":e");
    }

    /**
     * Expression used in the UpdateItemRequests.
     * For example:
     * {@code "SET key1 = expr1, key2 = expr2,.. keyN = exprN"}
     */
    public String getExpression() {
        // Clauses are joined to the SET constant with single spaces; with no entries the result is
        // just that constant.
        StringJoiner expression = new StringJoiner(" ").add(DynamoDbConstants.SET_TRIMMED);

        //noinspection ForLoopReplaceableByForEach
        for (Iterator<Map.Entry<String, String>> entrySet = expressionMapping.entrySet().iterator(); entrySet
            .hasNext();) {
            Map.Entry<String, String> entry = entrySet.next();

            // The explicit iterator exists so hasNext can leave the comma off the last clause. Two
            // fields give "SET #aMapped = :aNativeValue, #bMapped = :bNativeValue".
            expression.add(String.format("%s = %s%s", entry.getKey(), entry.getValue(), entrySet.hasNext() ? "," : ""));
        }

        return expression.toString();
    }

    /**
     * Map of {@link AttributeValue}s referenced in the update expression.
     */
    public Map<String, AttributeValue> getAttributeValueMap() {
        // Returns the live internal map, not a copy, so fields added later show up in it.
        return attributeValueMap;
    }

    public Map<String, String> getAttributeNameMap() {
        return attributeNameMap;
    }

    public long getUpdateByteSize() {
        return byteConsumer.getBytes();
    }

    /**
     * The branch order matters. A null value is checked before its type; a String-backed storage
     * class comes next; locale strings that are not String-backed follow; then numeric classes.
     * Anything else, or any exception, ends up in the JSON fallback.
     */
    private static AttributeValue getNativeMapAttributeValue(Value<?> value, LongConsumer byteConsumer) {
        Object valueToInsert = value.getValue();
        Type type = value.getType();

        AttributeValue nativeAttribute = null;
        boolean nativeUsed = true;

        try {
            AttributeValue.Builder attrV = AttributeValue.builder();

            if (valueToInsert == null) {
                nativeAttribute = DynamoDbSetExpressionBuilder.getNativeAttribute(
                    type,
                    attrV
                        .nul(Boolean.TRUE));
                // Counts one byte for the null marker plus the bytes of the type name.
                byteConsumer.accept(1+DynamoDbItemUtils.getNumItemBytes(type.getQNameAsString()));
            } else if (DynamoDbSetExpressionBuilder.isValidStringType(type)) {
                String stringValue;
                // This branch covers locale-string types whose storage class is String-based, so
                // they are encoded rather than converted with toString.
                if (Type.LOCALE_STRING.equals(type)) {
                    LocaleString localeString = (LocaleString) valueToInsert;
                    stringValue = localeString.toEncodedString();
                } else {
                    stringValue = valueToInsert.toString();
                }

                nativeAttribute = DynamoDbSetExpressionBuilder.getNativeAttribute(
                    type,
                    attrV
                        .s(stringValue));
                byteConsumer.accept(DynamoDbItemUtils.getNumItemBytes(
                    stringValue) + DynamoDbItemUtils.getNumItemBytes(type.getQNameAsString()));
            } else if (Type.LOCALE_STRING.equals(type)) {
                String encodedString = ((LocaleString) valueToInsert).toEncodedString();
                nativeAttribute = DynamoDbSetExpressionBuilder.getNativeAttribute(
                    type,
                    attrV
                        .s(encodedString));
                byteConsumer.accept(DynamoDbItemUtils.getNumItemBytes(encodedString) + DynamoDbItemUtils.getNumItemBytes(
                    type.getQNameAsString()));
            } else if (DynamoDbSetExpressionBuilder.isValidNumberType(type)) {
                // Parsing toString through BigDecimal and writing toPlainString avoids exponent
                // notation: a Double 1.0E10 is stored as "10000000000". A NaN or infinite Double
                // throws NumberFormatException here and falls back to JSON.
                BigDecimal bigDecimal = new BigDecimal(valueToInsert.toString());
                nativeAttribute = DynamoDbSetExpressionBuilder.getNativeAttribute(
                    type,
                    attrV
                        .n(bigDecimal.toPlainString()));
                byteConsumer.accept(DynamoDbItemUtils.getNumItemBytes(
                    bigDecimal) + DynamoDbItemUtils.getNumItemBytes(type.getQNameAsString()));
            } else {
                nativeUsed = false;
            }
        } catch (Exception e) {
            // Every failure in the native branches is caught, so an unsupported value is written
            // as JSON instead of failing the update.
            LOG.debug("Attempted native Dynamo upsert with unsupported type: " + type.toString()
                + ". Serializing to JSON instead.", e);
            DynamoDbNonSensitiveLogger.nsDebugDynamoUpsertTypeUnsupported(type, e);
            nativeUsed = false;
        }

        // TODO: support bare AttributeValues utilizing native S, B, N, etc. except in the case of nested {@link
        // ImmutableDictionary}.
        if (!nativeUsed) {
            // fallback to serializing the value to JSON
            String jsonValue = DriverJsonValueTransformer.toJson(type, valueToInsert);
            nativeAttribute = DynamoDbAttributeUtils.attributeValue(jsonValue);
            // The JSON branch counts only the JSON text, not the type name.
            byteConsumer.accept(AbstractDataProtocol.getNumBytes(jsonValue));
        }

        return nativeAttribute;
    }

    /**
     * Keeps the type's qualified name under "#t" beside the typed value under "#v", so the stored
     * item records which type produced it.
     */
    private static AttributeValue getNativeAttribute(Type type, AttributeValue.Builder valueBuilder) {
        // TODO: should we track the length of type?
        Map<String,AttributeValue> map = Map.of("#t", DynamoDbAttributeUtils.attributeValue(type.getQNameAsString()),
                "#v", valueBuilder.build());
        return AttributeValue.builder()
                .m(map).build();
    }

    private static boolean isValidStringType(Type type) {
        Class<?> clazz = type.getStorageClass();
        return String.class.isAssignableFrom(clazz);
    }

    private static boolean isValidNumberType(Type type) {
        Class<?> clazz = type.getStorageClass();
        // Only Double, Integer, Long and BigNumber storage classes, or their subclasses, qualify;
        // other numeric classes such as Float are written as JSON.
        return Double.class.isAssignableFrom(clazz) || Integer.class.isAssignableFrom(clazz) || Long.class
            .isAssignableFrom(clazz) || BigNumber.class.isAssignableFrom(clazz);
    }


}
