package com.torneno.core.expr.portable;

import com.torneno.core.data.Actor;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * A type of the expression language. A value of a type keeps its storage as a Java object of the
 * type's storage class; a list type keeps an array of its element type's storage (a list of
 * variants keeps the element values themselves). Booleans are stored as integers 0 and 1. A
 * record type, known by its qualified name, keeps a {@link Record} of its fields' storage.
 */
public final class Type<T> implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * The constructor fills these maps, so they must be declared above the first type constant;
   * below it, class loading would meet a null map.
   */
  private static final Map<Integer, Type<?>> TYPES_BY_ID = new ConcurrentHashMap<>();
  private static final Map<QName, Type<?>> TYPES_BY_QNAME = new ConcurrentHashMap<>();
  /** The namespace of the qualified names of the language's own types. */
  public static final String SYSTEM_NAMESPACE = "urn:torneno:types";

  /**
   * Where two types share an id or a name, getType finds the one declared first.
   */
  public static final Type<Object> NULL = new Type<>(0, "Null", Object.class, null);
  public static final Type<Integer> INTEGER = new Type<>(1, "Number (Integer)", Integer.class, null);
  public static final Type<Double> DOUBLE = new Type<>(2, "Number (Decimal)", Double.class, null);
  public static final Type<String> STRING = new Type<>(3, "Text", String.class, null);
  /**
   * Booleans keep Integer storage 0 or 1, so the number conversions in valueOf apply to them too.
   */
  public static final Type<Integer> BOOLEAN = new Type<>(26, "Boolean", Integer.class, null);
  public static final Type<String> USERNAME = new Type<>(4, "User", String.class, null);
  public static final Type<Integer> GROUP = new Type<>(5, "Group", Integer.class, null);
  public static final Type<Integer> GROUP_TYPE = new Type<>(6, "Group Type", Integer.class, null);
  public static final Type<Variant> VARIANT = new Type<>(199, "Any Type", Variant.class, null);
  public static final Type<String> TRANSLATION_SET_DESIGN_OBJECT =
      new Type<>(1080, "Translation Set", String.class, null);
  public static final Type<String> TRANSLATION_STRING_DESIGN_OBJECT =
      new Type<>(1081, "Translation String", String.class, null);
  public static final Type<String> TRANSLATION_VARIABLE_DESIGN_OBJECT =
      new Type<>(1082, "Translation Variable", String.class, null);
  /** A date and time, kept as its epoch milliseconds (a "K timestamp", see {@code core.type.Cast}). */
  public static final Type<Double> TIMESTAMP = new Type<>(9, "Date and Time", Double.class, null);
  public static final Type<TimestampWithTimezone> TIMESTAMP_WITH_TZ =
      new Type<>(11, "Date and Time with Timezone", TimestampWithTimezone.class, null);
  public static final Type<ImmutableDictionary> MAP = new Type<>(196, "Map", ImmutableDictionary.class, null);
  public static final Type<LocaleString> LOCALE_STRING = new Type<>(47, "Text (Locale)", LocaleString.class, null);
  public static final Type<DataPointer> DATA_POINTER = new Type<>(400, "Data Pointer", DataPointer.class, null);
  /** Stands for the stored type, unknown until read: a value read as it is deferred comes back as a variant. */
  public static final Type<Variant> DEFERRED = new Type<>(198, "Deferred", Variant.class, null);

  /**
   * Declaring a list type sets its element type's list type, so each element type must be declared
   * above its list.
   */
  public static final Type<Object[]> LIST_OF_NULL =
      new Type<>(100, "List of Null", Object[].class, NULL);
  public static final Type<Integer[]> LIST_OF_INTEGER =
      new Type<>(101, "List of Number (Integer)", Integer[].class, INTEGER);
  public static final Type<Double[]> LIST_OF_DOUBLE =
      new Type<>(102, "List of Number (Decimal)", Double[].class, DOUBLE);
  public static final Type<String[]> LIST_OF_STRING =
      new Type<>(103, "List of Text String", String[].class, STRING);
  public static final Type<Integer[]> LIST_OF_BOOLEAN =
      new Type<>(126, "List of Boolean", Integer[].class, BOOLEAN);
  public static final Type<Integer[]> LIST_OF_GROUP =
      new Type<>(105, "List of Group", Integer[].class, GROUP);
  public static final Type<Integer[]> LIST_OF_GROUP_TYPE =
      new Type<>(106, "List of Group Type", Integer[].class, GROUP_TYPE);
  /**
   * VARIANT is the element type of both this and LIST; LIST, declared later, is the one
   * VARIANT.listOf() returns.
   */
  public static final Type<Variant[]> LIST_OF_VARIANT =
      new Type<>(299, "List of Variant", Variant[].class, VARIANT);
  /**
   * Shares Double[] storage with LIST_OF_DOUBLE; only the type tells them apart.
   */
  public static final Type<Double[]> LIST_OF_TIMESTAMP =
      new Type<>(109, "List of Date and Time", Double[].class, TIMESTAMP);
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP =
      new Type<>(296, "List of Map", ImmutableDictionary[].class, MAP);
  /** A list of values of any types, each kept as it is. */
  public static final Type<Value[]> LIST = new Type<>(297, "List", Value[].class, VARIANT);
  /** A data type as a value, kept as its type id. */
  public static final Type<Integer> DATATYPE = new Type<>(20, "Data Type", Integer.class, null);
  /** An error raised while evaluating, kept as a value. */
  public static final Type<Throwable> EVALUATION_ERROR = new Type<>(717, "Evaluation Error", Throwable.class, null);

  /**
   * Must stay above the first recordType call, which writes to it during class loading.
   */
  private static final Map<QName, Type<Record>> RECORD_TYPES = new ConcurrentHashMap<>();


  /** EPEx: a statement value with no effect of its own, which an actor skips. */
  public static final Type<Object> IGNORE = new Type<>(710, "Ignore", Object.class, null);
  public static final Type<Object[]> LIST_OF_IGNORE = new Type<>(810, "List of Ignore", Object[].class, IGNORE);
  /** A type as a value, and lists of types and of names (ids). */
  public static final Type<Type> TYPE = new Type<>(711, "Type", Type.class, null);
  public static final Type<Type[]> LIST_OF_TYPE = new Type<>(811, "List of Type", Type[].class, TYPE);
  public static final Type<Id> ID_REFERENCE = new Type<>(712, "Id Reference", Id.class, null);
  public static final Type<Id[]> LIST_OF_ID_REFERENCE = new Type<>(812, "List of Id Reference", Id[].class, ID_REFERENCE);
  /** A running actor (a process or node instance), known by its runtime uuid. */
  public static final Type<Actor> ACTOR = new Type<>(713, "Actor", Actor.class, null);
  public static final Type<Actor[]> LIST_OF_ACTOR = new Type<>(813, "List of Actor", Actor[].class, ACTOR);
  /** A dictionary value: text keys to values, kept like a map. */
  public static final Type<ImmutableDictionary> DICTIONARY = new Type<>(714, "Dictionary", ImmutableDictionary.class, null);
  public static final Type<RecordField> RECORD_FIELD = new Type<>(715, "Record Field", RecordField.class, null);
  public static final Type<RecordRelationshipReference> RECORD_RELATIONSHIP =
      new Type<>(716, "Record Relationship", RecordRelationshipReference.class, null);
  /** An annotation of an actor request, statement or parameter: its key and its named values. */
  public static final Type<Record> ANNOTATION = recordType(720, new QName(SYSTEM_NAMESPACE, "Annotation"),
      new String[] {"key", "map"}, new Type<?>[] {STRING, MAP});
  /** A request to run an actor: its annotations, definition uuid, parameters, domain and version suffix. */
  public static final Type<Record> ACTOR_REQUEST = recordType(721, new QName(SYSTEM_NAMESPACE, "ActorRequest"),
      new String[] {"annotations", "actorDefinitionUuid", "params", "domain", "suffix"},
      new Type<?>[] {ANNOTATION.listOf(), STRING, MAP, STRING, STRING});
  /**
   * The list type that recordType made under id 821; the cast is needed because listOf returns
   * Type<?>.
   */
  @SuppressWarnings("unchecked")
  public static final Type<Record[]> LIST_OF_ACTOR_REQUEST = (Type<Record[]>) ACTOR_REQUEST.listOf();
  /** Who invoked an actor: username, calendar id, locale and time zone. */
  public static final Type<Record> INVOKING_USER_SESSION = recordType(722,
      new QName(SYSTEM_NAMESPACE, "InvokingUserSession"), new String[] {"username", "calendarId", "locale", "timeZone"},
      new Type<?>[] {STRING, STRING, STRING, STRING});
  /** A frame of an actor frame stack: where an actor continues when what it awaits completes. */
  public static final Type<Record> ACTOR_FRAME = recordType(723, new QName(SYSTEM_NAMESPACE, "ActorFrame"),
      new String[] {"actorDefinitionUuid", "runtimeScopeUuid", "dataRuntimeScopeUuid", "continueAt", "dataFrameOnly",
          "suffix", "domain", "timeout", "exceptionActorUuidKey"},
      new Type<?>[] {STRING, STRING, STRING, INTEGER, INTEGER, STRING, STRING, DOUBLE, STRING});
  /** What an actor returns to end its process or node with a value and a map of details. */
  public static final Type<Record> ACTOR_RESULT = recordType(724, new QName(SYSTEM_NAMESPACE, "ActorResult"),
      new String[] {"value", "map"}, new Type<?>[] {VARIANT, MAP});

  /**
   * An actor request as queued: the request, the invoking user's session, the actor frame stack, its
   * runtime uuid, version, continuation value and statement, flags, the invoker, depth, timeout (a
   * timestamp), parent runtime uuid and tracing context.
   */
  public static final Type<Record> ACTOR_REQUEST_EVAL = recordType(700,
      new QName(SYSTEM_NAMESPACE, "ActorRequestEvaluable"),
      new String[] {"actorRequest", "invokingUserSession", "actorFrameStack", "runtimeScopeUuid", "appianVersion",
          "continuationValue", "continueAt", "map", "incomingDefinition", "incoming", "depth", "timeout",
          "incomingParentRuntimeUuid", "tracingSpanContext"},
      new Type<?>[] {ACTOR_REQUEST, INVOKING_USER_SESSION, ACTOR_FRAME.listOf(), STRING, STRING, VARIANT, INTEGER, MAP,
          STRING, STRING, INTEGER, TIMESTAMP, STRING, MAP});
  /**
   * An event's configuration as stored: its type key, the event type's map, the actor request it
   * triggers, the partition of that request and its attributes (whether it is active).
   */
  public static final Type<Record> EVENT_CONFIGURATION = recordType(725,
      new QName(SYSTEM_NAMESPACE, "EventConfiguration"),
      new String[] {"type", "eventTypeMap", "trigger", "partition", "attributes"},
      new Type<?>[] {STRING, MAP, ACTOR_REQUEST_EVAL, INTEGER, MAP});
  /** What a finished subprocess tells its caller of itself: its model's, its own and its variables' properties. */
  public static final Type<Record> PROCESS_INFO = recordType(726, new QName(SYSTEM_NAMESPACE, "ProcessInfo"),
      new String[] {"pm", "pp", "pv"}, new Type<?>[] {MAP, MAP, MAP});

  private final int typeId;
  private final String typeName;
  private final Class<T> storageClass;
  private final Type<?> elementType;
  private Type<?> listType;
  private String[] fieldNames;
  private Type<?>[] fieldTypes;

  /**
   * Registers the type by id and by name as it is built; only recordType sets field names and
   * types afterwards.
   */
  private Type(int typeId, String typeName, Class<T> storageClass, Type<?> elementType) {
    this.typeId = typeId;
    this.typeName = typeName;
    this.storageClass = storageClass;
    this.elementType = elementType;
    if (elementType != null) {
      // The last list type declared over an element type is the one its listOf returns.
      elementType.listType = this;
    }
    // putIfAbsent keeps the first type of an id or name; a later one with the same is not found
    // through getType.
    TYPES_BY_ID.putIfAbsent(typeId, this);
    // The name in the language's namespace has spaces as underscores: "Number (Integer)" is
    // Number_(Integer).
    TYPES_BY_QNAME.putIfAbsent(new QName(SYSTEM_NAMESPACE, typeName.replace(' ', '_')), this);
  }

  /** The type's qualified name: a record type's own, or the language's namespace and the type's name. */
  public QName getQName() {
    // Scans every record type on each call; a type not among them gets a name in the language's
    // namespace.
    QName own = RECORD_TYPES.entrySet().stream().filter(e -> e.getValue() == this).map(Map.Entry::getKey)
        .findFirst().orElse(null);
    return own != null ? own : new QName(SYSTEM_NAMESPACE, typeName.replace(' ', '_'));
  }

  public String getQNameAsString() {
    return getQName().toString();
  }

  /** The type of the id, or null when none is defined. */
  public static Type<?> getType(int typeId) {
    return TYPES_BY_ID.get(typeId);
  }

  /** The type of the id (as a history event keeps a declared type id), or null when none is defined. */
  public static Type<?> getType(long typeId) {
    // The cast keeps the low 32 bits: 4294967297L looks up id 1.
    return getType((int) typeId);
  }

  /** The boolean value of the flag. */
  public static Value<Integer> getBooleanValue(boolean flag) {
    return flag ? Value.TRUE : Value.FALSE;
  }

  public boolean isType(Type<?> type) {
    // Compares by identity, as each declared type is a single object.
    return this == type;
  }

  /** The storage that the JSON (as {@link Value#toJson} writes it) holds as a value of this type. */
  public T fromJson(String json) {
    return (T) JsonContext.DEFAULT.fromJson(this, json);
  }

  /** Defines the record type of the name, with its fields, and the type of its lists. */
  public static Type<Record> recordType(
      int typeId, QName qname, String[] fieldNames, Type<?>[] fieldTypes) {
    // The constructor also registers the type under its local part in the language's namespace.
    Type<Record> type = new Type<>(typeId, qname.getLocalPart(), Record.class, null);
    type.fieldNames = fieldNames;
    type.fieldTypes = fieldTypes;
    // The list type takes id typeId + 100 and the name "List of " and the local part: 721 gives
    // 821, "List of ActorRequest".
    new Type<>(typeId + 100, "List of " + qname.getLocalPart(), Record[].class, type);
    RECORD_TYPES.put(qname, type);
    // Unlike the constructor's putIfAbsent, put replaces any earlier type of this qualified name.
    TYPES_BY_QNAME.put(qname, type);
    return type;
  }

  /** The type of the qualified name (a record type's, or a type of the language's namespace), or null. */
  public static Type getType(QName qname) {
    Type<Record> recordType = RECORD_TYPES.get(qname);
    return recordType != null ? recordType : TYPES_BY_QNAME.get(qname);
  }

  /** Whether the type is one of the language's own (not a data type defined by a designer). */
  public boolean isSystemType() {
    // Only record types defined under another namespace are not system types; every other type has
    // a name in this one.
    return SYSTEM_NAMESPACE.equals(getQName().getNamespaceURI());
  }

  /** The value of this type that the JSON holds. */
  public Value<T> fromJsonValue(String json) {
    return valueOf(fromJson(json));
  }

  public boolean isRecordType() {
    // Only recordType sets field names, so no other type is a record type.
    return fieldNames != null;
  }

  public String[] getFieldNames() {
    return fieldNames;
  }

  /** The index of the field of the name, ignoring case, or -1 when there is none. */
  public int getFieldIndex(String fieldName) {
    // Case is ignored, so "UserName" finds "username"; the first match wins.
    for (int i = 0; i < fieldNames.length; i++) {
      if (fieldNames[i].equalsIgnoreCase(fieldName)) {
        return i;
      }
    }
    return -1;
  }

  public Type<?> getFieldType(int index) {
    return fieldTypes[index];
  }

  public int getTypeId() {
    return typeId;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getName() {
    return typeName;
  }

  public boolean isListType() {
    return elementType != null;
  }

  /** The type of this type's lists, or this type when it is a list already. */
  public Type<?> listOf() {
    // Null for a type that no list is declared over, such as DICTIONARY.
    return isListType() ? this : listType;
  }

  public Class<T> getStorageClass() {
    return storageClass;
  }

  public Type<?> getElementType() {
    return elementType;
  }

  public static boolean isOneOf(Type<?> type, Type<?>... types) {
    for (Type<?> candidate : types) {
      if (candidate == type) {
        return true;
      }
    }
    return false;
  }

  /** The value of the storage; a number of another class is converted to this type's number class. */
  public Value<T> valueOf(Object storage) {
    // Numbers are converted only when not already of the storage class. Integer rounds half up:
    // 2.5 gives 3 and -2.5 gives -2; a BOOLEAN given 0.4 becomes 0.
    if (storage instanceof Number number && !storageClass.isInstance(storage)) {
      if (storageClass == Integer.class) {
        storage = (int) Math.round(number.doubleValue());
      } else if (storageClass == Double.class) {
        storage = number.doubleValue();
      } else if (storageClass == Long.class) {
        storage = Math.round(number.doubleValue());
      }
    }
    if (this == LIST && storage instanceof Value<?>[] items && !(storage instanceof Variant[])) {
      // a list keeps its items as variants, which is what its readers take
      storage = Arrays.stream(items).map(item -> item == null || item instanceof Variant ? (Variant) item : new Variant(item))
          .toArray(Variant[]::new);
    }
    // Apart from the conversions above, the storage is not checked against the storage class.
    return new Value<>(this, (T) storage);
  }

  public Value<T> nullValue() {
    return new Value<>(this, null);
  }

  /** The value at an index of a list value's storage. */
  public Value<?> elementValue(Object listStorage, int index) {
    Object element = Array.get(listStorage, index);
    if (this == LIST_OF_VARIANT || this == LIST) {
      // Items of variant lists are unwrapped to what they hold; a null item reads as a null
      // VARIANT value.
      return element == null ? VARIANT.nullValue() : ((Value<?>) element).getRuntimeValue();
    }
    // Other items go through valueOf, so their numbers are converted to the element type's storage
    // class.
    return ((Type<Object>) elementType).valueOf(element);
  }

  public T castStorage(Value value, AppianScriptContext context) {
    return castStorage(value, context.getSession());
  }

  public T castStorage(Value value, Session session) {
    return cast(value, session).getValue();
  }

  /** The value converted to this type: lists element by element, a scalar into a one-item list. */
  public Value<T> cast(Value value, Session session) {
    if (value == null) {
      // A missing value casts to this type's null value.
      return nullValue();
    }
    Value<?> runtime = value.getRuntimeValue();
    if (runtime.getType() == this) {
      // A value already of this type is returned as is, not copied.
      return (Value<T>) runtime;
    }
    if (this == VARIANT) {
      // Any value becomes a variant holding its runtime value; nothing is converted.
      return (Value<T>) valueOf((T) new Variant(runtime));
    }
    Type<?> from = runtime.getType();
    Object storage = runtime.getValue();
    if (isListType()) {
      if (storage == null) {
        // A null list stays a null list of this type.
        return nullValue();
      }
      Value<?>[] elements;
      if (from.isListType()) {
        elements = new Value<?>[Array.getLength(storage)];
        for (int i = 0; i < elements.length; i++) {
          elements[i] = from.elementValue(storage, i);
        }
      } else {
        // A single value becomes a one-item list: INTEGER 5 cast to LIST_OF_STRING gives ["5"].
        elements = new Value<?>[] {runtime};
      }
      Object result = Array.newInstance(storageClass.getComponentType(), elements.length);
      for (int i = 0; i < elements.length; i++) {
        // Each item is cast on its own; one that fails fails the whole cast.
        Array.set(result, i, elementType == VARIANT
            ? new Variant(elements[i]) : elementType.cast(elements[i], session).getValue());
      }
      return valueOf((T) result);
    }
    if (from.isListType()) {
      // Only a one-item list becomes a single value; a null, empty or longer list raises
      // TypeCastException.
      if (storage != null && Array.getLength(storage) == 1) {
        return cast(from.elementValue(storage, 0), session);
      }
      throw invalidCast(from, "a list cannot become a single value");
    }
    return valueOf(convertScalar(from, storage));
  }

  private T convertScalar(Type<?> from, Object storage) {
    if (storage == null) {
      return null;
    }
    try {
      if (this == STRING) {
        // The text comes from the source type's format: BOOLEAN 1 gives "true", DOUBLE 2.50 gives
        // "2.5".
        return (T) from.format(storage);
      }
      // Only text becomes a locale text here; other storage falls through to the storage class
      // check.
      if (this == LOCALE_STRING && storage instanceof String text) {
        // a text of no locale
        LocaleString localeString = new LocaleString();
        localeString.put(text);
        return (T) localeString;
      }
      if (this == BOOLEAN) {
        if (storage instanceof String) {
          // Text is trimmed and its case ignored: " TRUE " gives 1, blank text gives null, and any
          // other text fails.
          String text = ((String) storage).trim().toLowerCase(Locale.ROOT);
          if (text.isEmpty()) {
            return null;
          }
          if (!text.equals("true") && !text.equals("false")) {
            throw invalidCast(from, storage);
          }
          return (T) (Integer) (text.equals("true") ? 1 : 0);
        }
        // Any nonzero number is true, so 0.5 gives 1. Storage that is neither text nor a number
        // fails through the ClassCastException.
        return (T) (Integer) (((Number) storage).doubleValue() != 0 ? 1 : 0);
      }
      if (this == INTEGER || this == DOUBLE) {
        // Text is parsed as a BigDecimal after trimming, so "1e3" gives 1000 and "abc" fails;
        // blank text gives null.
        Number number = storage instanceof String
            ? (((String) storage).isBlank() ? null : new BigDecimal(((String) storage).trim()))
            : (Number) storage;
        if (number == null) {
          return null;
        }
        // INTEGER rounds half up, so "2.5" gives 3.
        return (T) (this == INTEGER ? (Object) (int) Math.round(number.doubleValue())
            : (Object) number.doubleValue());
      }
    } catch (NumberFormatException | ClassCastException e) {
      throw invalidCast(from, storage);
    }
    // Any other target accepts storage already of its storage class: a DOUBLE cast to TIMESTAMP
    // keeps its number.
    if (storageClass.isInstance(storage)) {
      return (T) storage;
    }
    throw invalidCast(from, storage);
  }

  private TypeCastException invalidCast(Type<?> from, Object details) {
    // The error names both types and the storage or the reason.
    return new TypeCastException(from.getTypeName(), typeName, details);
  }

  /** The storage as text: lists joined with "; ", booleans as true or false, null as empty. */
  String format(Object storage) {
    if (storage == null) {
      return "";
    }
    if (isListType()) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < Array.getLength(storage); i++) {
        // Items are shown through their element values: a LIST_OF_BOOLEAN of 1 and 0 gives "true;
        // false".
        sb.append(i == 0 ? "" : "; ").append(elementValue(storage, i));
      }
      return sb.toString();
    }
    if (this == BOOLEAN) {
      return ((Integer) storage) != 0 ? "true" : "false";
    }
    if (isRecordType()) {
      Record record = (Record) storage;
      StringBuilder sb = new StringBuilder("[");
      for (int i = 0; i < fieldNames.length; i++) {
        // Fields are shown by name in declared order, as "[key=..., map=...]".
        sb.append(i == 0 ? "" : ", ").append(fieldNames[i]).append('=').append(record.getValue(fieldNames[i]));
      }
      return sb.append(']').toString();
    }
    if (storage instanceof Double) {
      // Plain decimal text without trailing zeros: 2.50 gives "2.5", 100.0 gives "100", and 1e20
      // gives 100000000000000000000.
      return BigDecimal.valueOf((Double) storage).stripTrailingZeros().toPlainString();
    }
    return storage.toString();
  }

  @Override
  public String toString() {
    return typeName;
  }
}
