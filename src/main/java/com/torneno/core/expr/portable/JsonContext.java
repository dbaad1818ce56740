/*
 * Converts between a type's storage object and JSON text through Jackson trees. toJson and
 * fromJson wrap the recursive write and read, which dispatch on the type first (variant, list,
 * record) and then on the storage class. Both sides must therefore be given the same type for a
 * value to round-trip. The only per-instance state is whether null dictionary entries are skipped.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.suiteapi.common.LocaleString;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Writes values as JSON and reads them back with their types. A value of a type is written as its
 * storage: numbers, text, lists as arrays, maps as objects, records as arrays of their fields,
 * timestamps as their epoch milliseconds (with their time zone: {@code {"timestamp": millis,
 * "timeZone": id}}). A variant (and each item of a map or a list of variants) is
 * written with its type: {@code {"t": typeId, "v": storage}}.
 */
public class JsonContext {
  static final JsonContext DEFAULT = new JsonContext(new JsonContextBuilder());
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

  /**
   * Only dictionary entries are affected: when set, an entry holding a null value is left out,
   * while null list items and record fields are still written as JSON null.
   */
  private final boolean skipNullField;

  public JsonContext(JsonContextBuilder builder) {
    this.skipNullField = builder.isSkipNullField();
  }

  String toJson(Type<?> type, Object storage) {
    try {
      return MAPPER.writeValueAsString(write(type, storage));
    } catch (JsonProcessingException e) {
      // A serialization failure becomes unchecked here, while a parse failure in fromJson reports
      // the offending text.
      throw new IllegalStateException(e);
    }
  }

  Object fromJson(Type<?> type, String json) {
    try {
      return read(type, MAPPER.readTree(json));
    } catch (JsonProcessingException e) {
      throw new JsonRuntimeException("Not a JSON value: " + json, e);
    }
  }

  private JsonNode write(Type<?> type, Object storage) {
    // Null storage writes JSON null for any type, before the type is looked at.
    if (storage == null) {
      return NODES.nullNode();
    }
    if (type == Type.VARIANT || type == Type.DEFERRED) {
      // The runtime value is unwrapped so that the type id written is that of the held value; a
      // held integer 5 writes {"t": the integer type's id, "v": 5}.
      Value<?> held = ((Value<?>) storage).getRuntimeValue();
      ObjectNode node = NODES.objectNode();
      node.put("t", held.getType().getTypeId());
      node.set("v", write(held.getType(), held.getValue()));
      return node;
    }
    if (type.isListType()) {
      ArrayNode array = NODES.arrayNode();
      for (int i = 0; i < Array.getLength(storage); i++) {
        Object element = Array.get(storage, i);
        // Items of a list of variants go through the variant branch, which matches read, where
        // each of them is expected to be a typed object.
        array.add(type == Type.LIST_OF_VARIANT ? write(Type.VARIANT, element) : write(type.getElementType(), element));
      }
      return array;
    }
    if (type.isRecordType()) {
      Record record = (Record) storage;
      ArrayNode array = NODES.arrayNode();
      for (int i = 0; i < record.size(); i++) {
        // Fields are written by position without their names, so reading depends on the type
        // listing its fields in the same order.
        array.add(write(type.getFieldType(i), record.getAtIndex(i)));
      }
      return array;
    }
    if (storage instanceof ImmutableDictionary dictionary) {
      ObjectNode node = NODES.objectNode();
      for (Map.Entry<String, Value> entry : dictionary.entrySet()) {
        if (!skipNullField || !Value.isNull(entry.getValue())) {
          // A null entry value becomes JSON null, and every other entry is written as a typed
          // variant, whatever its own type.
          node.set(entry.getKey(), entry.getValue() == null ? NODES.nullNode() : write(Type.VARIANT, entry.getValue()));
        }
      }
      return node;
    }
    if (storage instanceof DataPointer pointer) {
      return NODES.textNode(pointer.value());
    }
    if (storage instanceof LocaleString localeString) {
      ObjectNode node = NODES.objectNode();
      localeString.asMap().forEach((locale, text) -> node.put(locale.toLanguageTag(), text));
      return node;
    }
    if (storage instanceof TimestampWithTimezone timestamp) {
      ObjectNode node = NODES.objectNode();
      // The timestamp is written as a number from doubleValue, with the zone's id beside it.
      node.put("timestamp", timestamp.doubleValue());
      node.put("timeZone", timestamp.getTimeZone().getId());
      return node;
    }
    if (storage instanceof Integer i) {
      return NODES.numberNode(i);
    }
    if (storage instanceof Long l) {
      return NODES.numberNode(l);
    }
    if (storage instanceof Double d) {
      return NODES.numberNode(d);
    }
    // Any other storage falls back to its toString text.
    return NODES.textNode(storage.toString());
  }

  private Object read(Type<?> type, JsonNode node) {
    // A missing or JSON-null node reads as null for every type, mirroring write.
    if (node == null || node.isNull()) {
      return null;
    }
    if (type == Type.VARIANT || type == Type.DEFERRED) {
      if (!node.has("t")) {
        throw new JsonRuntimeException("Not a typed value: " + node, null);
      }
      Type<Object> held = (Type<Object>) Type.getType(node.get("t").asInt());
      // The type id chooses the type the held storage is read as, and the resulting value is
      // wrapped in a new Variant.
      return new Variant(held.valueOf(held == null ? null : read(held, node.get("v"))));
    }
    if (type.isListType()) {
      // The array's component type comes from the list type's storage class, and its length from
      // the JSON array.
      Object array = Array.newInstance(type.getStorageClass().getComponentType(), node.size());
      for (int i = 0; i < node.size(); i++) {
        Array.set(array, i, read(type == Type.LIST_OF_VARIANT ? Type.VARIANT : type.getElementType(), node.get(i)));
      }
      return array;
    }
    if (type.isRecordType()) {
      Object[] values = new Object[node.size()];
      for (int i = 0; i < values.length; i++) {
        values[i] = read(type.getFieldType(i), node.get(i));
      }
      return new Record(type, values);
    }
    Class<?> storageClass = type.getStorageClass();
    if (storageClass == ImmutableDictionary.class) {
      Map<String, Value<?>> map = new LinkedHashMap<>();
      for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
        Map.Entry<String, JsonNode> field = it.next();
        // LinkedHashMap keeps the JSON fields' order, and each field value must be a typed variant
        // object.
        map.put(field.getKey(), (Value<?>) read(Type.VARIANT, field.getValue()));
      }
      return ImmutableDictionary.of(map);
    }
    if (storageClass == DataPointer.class) {
      // Only the pointer's text is restored, so the resulting pointer cannot fetch its data.
      return new StoredPointer(node.asText());
    }
    if (storageClass == LocaleString.class) {
      LocaleString localeString = new LocaleString();
      node.fields().forEachRemaining(field -> localeString.put(Locale.forLanguageTag(field.getKey()), field.getValue().asText()));
      return localeString;
    }
    if (storageClass == TimestampWithTimezone.class) {
      return new TimestampWithTimezone(node.get("timestamp").asDouble(), node.get("timeZone").asText());
    }
    if (storageClass == Integer.class) {
      // Jackson's asInt, asLong and asDouble give 0 for a node they cannot convert to a number.
      return node.asInt();
    }
    if (storageClass == Long.class) {
      return node.asLong();
    }
    if (storageClass == Double.class) {
      return node.asDouble();
    }
    // A text node gives its text, and any other node gives its JSON form.
    return node.isTextual() ? node.asText() : node.toString();
  }

  /** A pointer read back from JSON: its text, which the driver that wrote it resolves. */
  private record StoredPointer(String value) implements DataPointer {
    @Override
    public <T> Box<T> fetch(Type<T> type) {
      // Always throws, naming the pointer's text.
      throw new UnsupportedOperationException("A stored pointer is resolved by its driver: " + value);
    }
  }
}
