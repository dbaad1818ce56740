/*
 * Maps DataProtocolKeys to DynamoDB primary keys and back. The partition key is FULL_KEY_PREFIX
 * followed by "<scope>" when the key has a scope, and the sort key is the key string without its
 * scope. makeDataProtocolKey reverses this: it strips the prefix and appends the sort key, so the
 * "<scope>" text and the rest are parsed together by DataProtocolKey's string constructor. Map
 * keys use a separate sort key so that all entries of one domain share a single item.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.KeysAndAttributes;

final class DynamoDbKeyUtils {
	private DynamoDbKeyUtils() {
	}

	/**
	 * Builds a batch-get request with consistent reads that fetches only the attributes the read
	 * path needs.
	 */
	static KeysAndAttributes makePrimaryKeys(DataProtocolKey[] keys) {
		List<Map<String, AttributeValue>> keysList = Arrays.stream(keys).map(DynamoDbKeyUtils::makePrimaryKey).toList();

		return KeysAndAttributes.builder()
			.keys(keysList)
			//	partitionKey and sortKey are needed to rebuild the key, and
			//	storedValue is needed to get the actual value
			.projectionExpression("partitionKey,sortKey,storedValue")
			.consistentRead(Boolean.TRUE)
			.build();
	}

	static Map<String, AttributeValue> makePrimaryKey(DataProtocolKey key) {
		return Map.of("partitionKey", DynamoDbAttributeUtils.attributeValue(makePartitionKey(key)),
			"sortKey", DynamoDbAttributeUtils.attributeValue(makeSortKey(key)));
	}

	/**
	 * Lets callers supply their own sort key, as makeEmptyItem and makePrimaryKeyForMap do.
	 */
	static Map<String, AttributeValue> makePrimaryKey(DataProtocolKey dataProtocolKey, String sortKey) {
		return Map.of("partitionKey", DynamoDbAttributeUtils.attributeValue(makePartitionKey(dataProtocolKey)),
			"sortKey", DynamoDbAttributeUtils.attributeValue(sortKey));
	}

	static Map<String, AttributeValue> makePrimaryKeyForMap(DataProtocolKey key) {
		return makePrimaryKey(key, makeSortKeyForMap(key));
	}

	static String makePartitionKey(DataProtocolKey key) {
		StringBuilder sb = new StringBuilder(DynamoDbConstants.FULL_KEY_PREFIX);

		if (key.hasScope()) {
			sb.append('<').append(key.getScope()).append('>');
		}

		return sb.toString();
	}

	static String makeSortKey(DataProtocolKey key) {
		return key.getKeyAsStringWithoutScope();
	}

	/**
	 * Non-driver ids are rebased to a DRIVER id named by their domain name, or by their key when
	 * that name is null or empty. The sort key therefore names the domain's item rather than the
	 * single entry.
	 */
	static String makeSortKeyForMap(DataProtocolKey key) {
		Id idProvided = key.getId();
		if (idProvided.isDomain(Domain.DRIVER)) {
			// we keep the id untouched to support the case when we have Maps of Maps;  So the map keys like scoped!a!b!c are intact.
			return key.getKeyAsStringWithoutScope();
		}

		String domain = idProvided.getDomain().getDomainName();
		String idDomain = domain != null && !domain.isEmpty() ? domain : idProvided.getKey();

		Id id = new Id(Domain.DRIVER, idDomain);
		return key.setBase(id).getKeyAsStringWithoutScope();
	}

	static DataProtocolKey makeDataProtocolKey(Map<String, AttributeValue> item) {
		// An item missing either key attribute throws a NullPointerException here.
		String pKey = item.get("partitionKey").s();
		String sKey = item.get("sortKey").s();

		return makeDataProtocolKey(pKey, sKey);
	}

	static DataProtocolKey makeDataProtocolKey(String partitionKey, String sortKey) {
		// The partition key must start with FULL_KEY_PREFIX, because its first
		// FULL_KEY_PREFIX_LENGTH characters are dropped without being checked.
		return new DataProtocolKey(partitionKey.substring(DynamoDbConstants.FULL_KEY_PREFIX_LENGTH) + sortKey);
	}
}
