package com.torneno.expr.server.environment.epex.driver;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that convert between portable values, Variants and JSON.
 */
public final class DriverJsonValueTransformer {

    /**
     * Null fields are written into the JSON rather than left out.
     */
    private static final JsonContextBuilder jsonContextBuilder = new JsonContextBuilder().setSkipNullField(false);
    /**
     * One context is shared by every serialization in this class.
     */
    private static final JsonContext jsonContext = new JsonContext(jsonContextBuilder);

    private DriverJsonValueTransformer() {}

    /**
     * Converts a map of {@link Variant} values into a map of the given
     * type {@link T} by marshalling anything of type {@link Variant} into its
     * nested type, and all other types as normal.
     * <p/>
     * This function creates a map that is mapped on the same keys as the inputs
     * and guarantees that the key set of the {@code mapOfVariants} will
     * be fully represented by the returned map.
     *
     * @param type the {@link T} type to marshal the variants' content as
     * @param mapOfVariants the map of variants to marshal into some typed values
     * @return a map of the given type's marshalled values
     */
    public static <T> Map<DataProtocolKey, T> fromVariants(Type<T> type, Map<DataProtocolKey, Variant> mapOfVariants) {
        Map<DataProtocolKey, T> result = new HashMap<>();
        for (Map.Entry<DataProtocolKey, Variant> entry : mapOfVariants.entrySet()) {
            // Each value goes through the Variant overload, so a DEFERRED type keeps the raw
            // Variant. An empty input map gives an empty result.
            result.put(entry.getKey(), fromJson(type, entry.getValue()));
        }
        return result;
    }

    /**
     * Deserializes/unmarshals any input {@code json} as a value of given
     * {@code type}. This function depends on {@link DriverJsonValueTransformer#fromJsonUntyped(String)} to
     * deserialize the JSON into a value of {@link Variant} type.
     */
    public static <T> T fromJson(Type<T> type, String json) {
        Variant variant = fromJsonUntyped(json);
        // Null or undecodable JSON gives null before the target type is checked.
        if (variant == null) {
            return null;
        }
        return DriverJsonValueTransformer.fromJson(type, variant);
    }

    /**
     * Marshals the raw Variant {@link Variant} into {@link T} using the Portable Values
     * API, unless the type to be marshalled to is a {@link Type#DEFERRED} type.
     * <ul>
     * <li>When the type produced by this method will be a {@link Type#DEFERRED}
     * type, the returned type is a raw {@link Variant} of arbitrary type.</li>
     * <li>Any other type to marshal to will result in the input variant being
     * unwrapped and marshalled from the content value to {@link T}.</li>
     * </ul>
     *
     * @param type the type to marshal the {@link Variant} into
     * @param variant the {@link Variant} to unmarshal to a value of type {@link T}
     * @return a value of {@link T} based on the content of the {@link Variant}
     *         that is being represented in the give {@code type}
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(Type<T> type, Variant variant) {
        if (type.isType(Type.DEFERRED)) {
            // The Variant itself is returned, so for DEFERRED the caller receives a Variant
            // whatever T is.
            return (T) variant;
        }
        return fromJsonInternal(type, variant);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fromJsonInternal(Type<T> type, Variant variant) {
        Type<?> variantType = variant.getType();
        // This unchecked cast checks nothing; a real conversion happens only in castStorage below.
        T variantValue = (T) variant.getValue();
        Value<?> valueOfVariantType = variantType.valueOf(variantValue);
        // When the types differ, the value is converted with the default session; when they match,
        // the raw value is returned unchanged.
        if (!variantType.equals(type)) {
            return (T) type.castStorage(valueOfVariantType, DefaultSession.getDefaultSession());
        }
        return variantValue;
    }

    /**
     * Decodes a JSON string into a {@link Variant} value.
     * In the case of null or a JSON string that was not able to denote
     * a valid value, this method returns null.
     *
     * @param json the JSON string to decode
     * @return a deserialized {@link Variant}, or null if this function
     *         was not able to identify a {@link Variant} within the given
     *         {@code json}.
     */
    public static Variant fromJsonUntyped(String json) {
        if (json == null) {
            return null;
        }
        Variant variant = (Variant) Type.VARIANT.fromJson(json);
        // A Variant whose type is null is treated as no value.
        if (variant == null || variant.getType() == null) {
            return null;
        }
        return variant;
    }

    /**
     * Serializes/marshals any value of {@link T} as a JSON string. This
     * performs the same function as {@code toJson(Value)}, but does not
     * require wrapping the value to JSON manually before using this method.
     *
     */
    public static <T> String toJson(Type<T> type, T value) {
        // The value is wrapped in its type and then in a Variant, so fromJson can read the type
        // back through variant.getType().
        return toJson(type.valueOf(value));
    }

    private static <T> String toJson(Value<T> value) {
        return fromVariantToJson(toVariant(value));
    }

    public static String fromVariantToJson(Value<Variant> value) {
        return value.toJson(jsonContext);
    }

    /**
     * Converts a {@link Value} of some parametric type of {@link T} into a
     * {@link Value} of {@link Variant} type.
     *
     * @param value the parametrized value to wrap as a {@link Variant}
     * @return a wrapped {@link Variant} of {@code value}
     */
    @SuppressWarnings("unchecked")
    public static <T> Value<Variant> toVariant(Value<T> value) {
        return Type.VARIANT.valueOf(new Variant((Value)value));
    }
}
