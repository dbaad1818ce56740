/*
 * Builds DynamoDB items from driver write requests, turns fetched items back into Variant values,
 * and estimates item sizes. On the write path, makeItem and makeCompressedItem start from
 * makeEmptyItem's primary key. They add storedValue as a JSON string or as compressed bytes, plus
 * the "#c", "pointer" and optional "expireAt" markers. On the read path, convertItemsToVariants
 * rebuilds each key. A native item has its top-level attributes split into separate entries; any
 * other item has storedValue decoded by getValue, which handles typed "#t"/"#v" maps, compressed
 * bytes and JSON strings. getNumItemBytes recursively approximates the stored size, and
 * makeControlSignalItem reports that size.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalSerializationUtils;
import com.torneno.expr.server.environment.epex.driver.ByteConsumer;
import com.torneno.expr.server.environment.epex.driver.DriverByteValueTransformer;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriver;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DriverWriteRequest;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessCompressionException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreNativeTypeException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreUnexpectedTypeException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

public final class DynamoDbItemUtils {

	private static final Logger LOG = Logger.getLogger(DynamoDbItemUtils.class);

	/**
	 * Attribute names skipped when a native item is unpacked, because they hold keys, index,
	 * compression, pointer and TTL data rather than user values.
	 */
	private static final Set<String> ignoredAttributes = Set.of(
		"sortKey",
		"partitionKey",
		"GSI1PK",
		"GSI1SK",
		"#c",
		"pointer",
		"expireAt");

	/**
	 * A single shared Variant wrapping null, given to every non-native key in low-level reads
	 * where only the keys matter.
	 */
	private static final Variant NULL_VARIANT = (Variant) Type.VARIANT.valueOf(null).getValue();

	private DynamoDbItemUtils() {
	}

	/**
	 * If compression fails, the request falls back to makeItem, so the caller still gets an item,
	 * but one holding a JSON string and without the "#c" marker.
	 */
	static Map<String, AttributeValue> makeCompressedItem(DriverWriteRequest<?> request) {
		DataProtocolKey key = request.getKey();
		String json = request.getStringValue();
		byte[] compressedJson;

		try {
			compressedJson = DriverByteValueTransformer.compressString(json);
		} catch (AutoscaledProcessCompressionException e) {
			LOG.error("Could not compress value with key (" + key + "). Will store as JSON instead.", e);
			return makeItem(request);
		}

		Map<String, AttributeValue> item = makeEmptyItem(key);
		item.put("storedValue", DynamoDbAttributeUtils.attributeValue(compressedJson));
		item.put("#c", DynamoDbAttributeUtils.attributeValue(Boolean.TRUE));

		if (request.isPointer()) {
			addPointerAttribute(item);
		}

		return item;
	}

	/**
	 * The JSON is stored as a string attribute, which getValue later recognises by its S type and
	 * parses as untyped JSON.
	 */
	static Map<String, AttributeValue> makeItem(DriverWriteRequest<?> request) {
		Map<String, AttributeValue> item = makeEmptyItem(request.getKey());
		item.put("storedValue", DynamoDbAttributeUtils.attributeValue(request.getStringValue()));

		if (request.isPointer()) {
			addPointerAttribute(item);
		}

		return item;
	}

	private static void addPointerAttribute(Map<String, AttributeValue> item) {
		item.put("pointer", AttributeValue.builder().bool(Boolean.TRUE).build());
	}

	/**
	 * A null config, or one without a delete timestamp, leaves the item unchanged; otherwise
	 * "expireAt" gets the timestamp in epoch milliseconds.
	 */
	static void addTimeToLiveAttribute(Map<String, AttributeValue> item, DeleteConfig deleteConfig) {
		if (deleteConfig != null) {
			OptionalLong deleteAfterTimestamp = deleteConfig.getDeleteAfterTimestampEpochMilli();

			if (deleteAfterTimestamp.isPresent()) {
				item.put("expireAt",
					DynamoDbAttributeUtils.attributeValue(deleteAfterTimestamp.getAsLong()));
			}
		}
	}


	/**
	 * The primary key map is copied into a HashMap because Map.of results are immutable and
	 * callers go on to put value attributes.
	 */
	static Map<String, AttributeValue> makeEmptyItem(DataProtocolKey key) {
		return new HashMap<>(DynamoDbKeyUtils.makePrimaryKey(key, DynamoDbKeyUtils.makeSortKey(key)));
	}

	/**
	 * DEFERRED gets the Variant itself, unconverted. When the stored type differs from the
	 * requested type, the Variant is treated as a Value and cast with the default session;
	 * otherwise its raw value is unwrapped.
	 */
	static <T> T getVariantFromStorageMap(Type<T> type, Map<String, AttributeValue> storageMap) {
		Variant variantFromStorageMap = getVariantFromStorageMap(storageMap);

		if (type.isType(Type.DEFERRED)) {
			return (T) variantFromStorageMap;
		}

		if (!type.equals(((Value) (Object) variantFromStorageMap).getType())) {
			return (T) type.castStorage((Value) (Object) variantFromStorageMap, DefaultSession.getDefaultSession());
		}

		return (T) ((Value) (Object) variantFromStorageMap).getValue();
	}

	/**
	 * Because results go into a HashMap, an item whose rebuilt key repeats an earlier one
	 * overwrites that earlier entry.
	 */
	static Map<DataProtocolKey, Variant> convertItemsToVariants(List<Map<String, AttributeValue>> items, boolean lowLevel) {
		Map<DataProtocolKey, Variant> keyValuePairs = new HashMap<>();

		for (Map<String, AttributeValue> item : items) {
			DataProtocolKey key = DynamoDbKeyUtils.makeDataProtocolKey(item);

			// A DRIVER-domain key marks an item whose values are spread over top-level attributes
			// rather than held in storedValue.
			boolean storedAsNativeItem = Domain.DRIVER.equals(key.getId().getDomain());

			if (storedAsNativeItem) {
				keyValuePairs.putAll(convertNativeItemToVariants(item, key));
			} else if (lowLevel) {
				// Low-level mode skips decoding storedValue for non-native items, so only their
				// keys carry information.
				keyValuePairs.put(key, NULL_VARIANT);
			} else {
				AttributeValue attributeValue = item.get("storedValue");
				keyValuePairs.put(key, getValue(key, attributeValue));
			}
		}

		return keyValuePairs;
	}

	/**
	 * In DynamoDB, Native elements are stored at the top level of the item as individual attributes. When we fetch
	 * them together, we need to unwrap the item and convert each Native item attribute to a variant.
	 */
	static Map<DataProtocolKey, Variant> convertNativeItemToVariants(Map<String, AttributeValue> item, DataProtocolKey propertyKey) {
		Map<DataProtocolKey, Variant> variantMap = new HashMap<>();

		Id propertyKeyId = propertyKey.getId();
		// A key outside the DRIVER domain yields an empty map.
		if (Domain.DRIVER.equals(propertyKeyId.getDomain())) {
			// The driver id's original key names the domain for the unpacked values, so each
			// attribute "a" becomes Id(domain, "a") under the property key's scope, inner scope
			// and query prefix.
			Domain domain = Domain.getDomain(propertyKeyId.getOriginalKey());

			for (Map.Entry<String, AttributeValue> entry : item.entrySet()) {
				String attributeKey = entry.getKey();
				if (ignoredAttributes.contains(attributeKey)) {
					continue;
				}
				String scope = propertyKey.getScope();
				Id id = new Id(domain, attributeKey);
				DataProtocolKey itemKey = DataProtocolKey.empty().setScope(scope).setBase(id);

				if (propertyKey.hasInnerScope()) {
					itemKey = itemKey.setInnerScope(propertyKey.getInnerScope());
				}
				if (propertyKey.hasQueryPrefix()) {
					itemKey = itemKey.setQueryPrefix(propertyKey.getQueryPrefix());
				}

				AttributeValue attributeValue = entry.getValue();
				variantMap.put(itemKey, getValue(itemKey, attributeValue));
			}
		}
		return variantMap;
	}


	static Variant getValue(DataProtocolKey key, AttributeValue attributeValue) {
		// Atomic counters are read from the number attribute and parsed as an int, so a value
		// outside int range throws NumberFormatException.
		if (key.isAtomicCounter()) {
			return new Variant(Type.INTEGER.valueOf(Integer.parseInt(attributeValue.n())));
		}

		AttributeValue.Type type = attributeValue.type();
		if (AttributeValue.Type.M == type) {
			// AttributeValue is Map type, which means we stored the Value as a recoverable Map (preserved its type).
			return getVariantFromStorageMap(attributeValue.m());

		} else if (AttributeValue.Type.B == type) {
			// Bytes are compressed JSON, as written by makeCompressedItem.
			String jsonValue = DriverByteValueTransformer.decompressBytes(attributeValue.b().asByteArray());
			return DriverJsonValueTransformer.fromJsonUntyped(jsonValue);

		} else if (AttributeValue.Type.S == type) {
			return DriverJsonValueTransformer.fromJsonUntyped(attributeValue.s());

		} else {
			throw new ScopeStoreRuntimeException("Received unexpected type (" + attributeValue.type() + ") from Dynamo Item using key: " + key
				+ ". Expected Map, Bytes, or String type.");
		}
	}

	static Variant getVariantFromStorageMap(Map<String, AttributeValue> storageMap) {
		return new Variant(getValueFromStorageMap(storageMap));
	}

	static Value getValueFromStorageMap(Map<String, AttributeValue> storageMap) {
		// "#t" holds the type as a QName string and "#v" the scalar value; if either entry is
		// missing, a NullPointerException is thrown.
		String qNameTypeString = storageMap.get("#t").s();
		Type storedType = Type.getType(QName.valueOf(qNameTypeString));
		AttributeValue attributeValue = storageMap.get("#v");
		Object storedObject = storedObject(attributeValue);

		return storedType.valueOf(storedObject);
	}

	static Object storedObject(AttributeValue attributeValue) {
		Object o;
		switch (attributeValue.type()) {
			case NUL:
				o = null;
				break;
			case N:
				// When retrieving items
				o = new BigDecimal(attributeValue.n()).doubleValue();
				break;
			case S:
				o = attributeValue.s();
				break;
			case BOOL:
				o = attributeValue.bool();
				break;
			case B:
				o = attributeValue.b().asByteArray();
				break;
			case SS:
			case NS:
			case BS:
			case M:
			case L:
			default:
				// Only scalar attributes can be stored objects; sets, lists and maps throw.
				throw new ScopeStoreNativeTypeException(attributeValue);
		}
		return o;
	}

	static <T> Box<T> getBoxedValueFromStorageMap(Type<T> type, Map<String, AttributeValue> storageMap) {
		return Box.of(getVariantFromStorageMap(type, storageMap));
	}

	/**
	 * Returns the JSON text from either a plain string or compressed bytes; any other attribute
	 * type throws with the key in the error.
	 */
	static String getJsonValue(AttributeValue storageValue, DataProtocolKey key) {
		String s;
		switch (storageValue.type()) {
			case S:
				s = storageValue.s();
				break;
			case B:
				s = DriverByteValueTransformer.decompressBytes(storageValue.b().asByteArray());
				break;
			default:
				throw new ScopeStoreUnexpectedTypeException(key, storageValue);
		}
		return s;
	}

	/**
	 * Only attribute values are summed here, not attribute names; a null item counts as 0.
	 */
	static long getNumItemBytes(Map<String, AttributeValue> item) {
		if (item == null) {
			return 0L;
		}

		long byteSum = 0L;
		for (AttributeValue value : item.values()) {
			byteSum += getNumItemBytes(value);
		}

		return byteSum;
	}

	/**
	 * Size estimate: null and Boolean count 1, numerics 8, strings via AbstractDriver.getNumBytes,
	 * byte arrays their length, entries key plus value, and maps the sum of their entries. For
	 * example, the entry "x" mapped to true counts getNumBytes("x") + 1. Any other type throws.
	 */
	static long getNumItemBytes(Object value) {
		if (value == null || value instanceof Boolean) {
			return 1;
		}

		long numBytes;
		if (isNumeric(value)) {
			// we approximate that all numerics occupy 8 bytes of space
			numBytes = 8;
		} else if (value instanceof String) {
			numBytes = AbstractDriver.getNumBytes((String) value);
		} else if (value instanceof byte[]) {
			numBytes = ((byte[]) value).length;
		} else if (value instanceof Map.Entry<?, ?>) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) value;
			numBytes = getNumItemBytes(entry.getKey()) + getNumItemBytes(entry.getValue());
		} else if (value instanceof Map<?, ?>) {
			Map<?, ?> valueMap = (Map<?, ?>) value;
			numBytes = valueMap.entrySet().stream().mapToLong(DynamoDbItemUtils::getNumItemBytes).sum();
		} else if (value instanceof AttributeValue) {
			numBytes = getAttributeValueBytes((AttributeValue) value);
		} else {
			throw new ScopeStoreUnexpectedTypeException(value);
		}

		return numBytes;
	}

	private static long getAttributeValueBytes(AttributeValue attributeValue) {
		// A non-map attribute is sized through storedObject, so a number attribute counts 8, while
		// set and list attributes throw.
		if (!attributeValue.hasM()) {
			//not a map
			return getNumItemBytes(storedObject(attributeValue));
		}

		//we expect two entries for the map -- the type name and the stored value
		long numBytes;

		// Only "#t" and "#v" are counted; any other map entries are ignored.
		numBytes = getNumItemBytes(attributeValue.m().get("#t").s());
		numBytes += getNumItemBytes(storedObject(attributeValue.m().get("#v")));
		return numBytes;
	}

	private static boolean isNumeric(Object value) {
		return value instanceof Integer ||
			value instanceof Long ||
			value instanceof Double ||
			value instanceof BigDecimal;
	}

	/**
	 * The item is keyed by the signal's domain rather than by a DataProtocolKey, and the consumer
	 * receives its estimated size before the item is returned.
	 */
	static Map<String, AttributeValue> makeControlSignalItem(ControlSignal controlSignal, ByteConsumer consumer) {

		Map<String, AttributeValue> item = new HashMap<>(DynamoDbSignalStoreUtils.controlSignalPrimaryKey(controlSignal.getDomain()));
		byte[] bytes = ControlSignalSerializationUtils.serialize(controlSignal);
		item.put("storedValue", DynamoDbAttributeUtils.attributeValue(bytes));

		consumer.accept(getNumItemBytes(item));

		return item;
	}
}
