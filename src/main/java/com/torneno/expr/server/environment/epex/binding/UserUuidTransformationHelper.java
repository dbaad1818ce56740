package com.torneno.expr.server.environment.epex.binding;

import com.torneno.ag.ExtendedUserService;
import com.torneno.ag.UsernamesValidity;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.ServiceLocator;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * EPEx keeps users by uuid, so that a renamed user stays the same user in stored process data, and hands
 * them to expressions by username. Transforms the user values (of the user type, also inside lists,
 * variants and maps) between the two; a user that is not known stays as it is.
 */
public class UserUuidTransformationHelper {
  private static final String USER_SERVICE = "personalization-extended-user-service";

  /** Which way users are transformed. */
  public enum TransformerType {
    USER_TO_UUID,
    UUID_TO_USER
  }

  private ExtendedUserService userService;

  /** The value with its users as usernames. */
  public Value transformValueToUsername(Value value) {
    return transform(value, TransformerType.UUID_TO_USER);
  }

  /** The value with its users as uuids. */
  public Value transformValueToUuid(Value value) {
    return transform(value, TransformerType.USER_TO_UUID);
  }

  /** The record with its text field of the name (a user) transformed. */
  public Record transformUserUuidRecordField(Record record, String fieldName, TransformerType transformerType) {
    Value field = record.getValue(fieldName);
    if (Value.isNull(field)) {
      return record;
    }
    // The field must hold text, or the cast fails. A null field has already returned the record
    // unchanged.
    String user = transformUser((String) field.getValue(), transformerType);
    return record.set(fieldName, Type.STRING.valueOf(user));
  }

  /** The dictionary with the users of its values transformed. */
  public ImmutableDictionary transformDictionary(ImmutableDictionary dictionary, TransformerType transformerType) {
    // LinkedHashMap keeps the dictionary's key order in the result.
    Map<String, Value> transformed = new LinkedHashMap<>();
    dictionary.forEach((key, value) -> transformed.put(key, transform(value, transformerType)));
    return ImmutableDictionary.of(transformed);
  }

  /** The continuation value (a map of message properties) with the users of its values transformed. */
  public ImmutableDictionary transformContinuationValue(ImmutableDictionary continuationValue,
      TransformerType transformerType) {
    return transformDictionary(continuationValue, transformerType);
  }

  private Value transform(Value value, TransformerType transformerType) {
    if (value == null || value.isNull()) {
      return value;
    }
    Type type = value.getType();
    if (type == Type.USERNAME) {
      return Type.USERNAME.valueOf(transformUser((String) value.getValue(), transformerType));
    }
    // A variant whose runtime value is itself is returned as it is, which ends the recursion. When
    // the held value comes back unchanged, the original variant instance is kept.
    if (value instanceof Variant || type == Type.VARIANT) {
      Value held = value.getRuntimeValue();
      Value transformed = held == value ? value : transform(held, transformerType);
      return transformed == held ? value : new Variant(transformed);
    }
    // Only lists of users or of variants are copied, with the list's own storage component type.
    // Text items are users. Value items are variants, rewrapped after their runtime value is
    // transformed. Other items are kept.
    if (type.isListType() && (type.getElementType() == Type.USERNAME || type == Type.LIST_OF_VARIANT)) {
      Object list = value.getValue();
      Object copy = Array.newInstance(type.getStorageClass().getComponentType(), Array.getLength(list));
      for (int i = 0; i < Array.getLength(list); i++) {
        Object item = Array.get(list, i);
        Array.set(copy, i, item instanceof String user ? transformUser(user, transformerType)
            : item instanceof Value itemValue ? new Variant(transform(itemValue.getRuntimeValue(), transformerType))
            : item);
      }
      return type.valueOf(copy);
    }
    // Any other value stored as a dictionary, such as a map, has each entry transformed in turn.
    if (value.getValue() instanceof ImmutableDictionary dictionary) {
      return type.valueOf(transformDictionary(dictionary, transformerType));
    }
    return value;
  }

  private String transformUser(String user, TransformerType transformerType) {
    // Null and empty users pass through without asking the service.
    if (user == null || user.isEmpty()) {
      return user;
    }
    if (transformerType == TransformerType.USER_TO_UUID) {
      String uuid = getUserService().getUuidByUsername(user);
      return uuid != null ? uuid : user;
    }
    // Asks about a single uuid. If the answer is not valid, the uuid itself is kept; an unknown
    // uuid stays a uuid.
    UsernamesValidity usernames = getUserService().getUsernamesValidityByUuid(new String[] {user});
    return usernames.getValidity()[0] ? usernames.getUsernames()[0] : user;
  }

  private ExtendedUserService getUserService() {
    // The service is looked up on first use and kept for the helper's life.
    if (userService == null) {
      userService = ServiceLocator.getService(ServiceLocator.getAdministratorServiceContext(), USER_SERVICE);
    }
    return userService;
  }
}
