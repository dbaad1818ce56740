package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.expr.server.environment.epex.control.ControlDomain;
import com.torneno.expr.server.environment.epex.control.ControlFilter;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalSerializationUtils;
import com.torneno.expr.server.environment.epex.control.ControlType;
import com.torneno.expr.server.environment.epex.driver.ByteConsumer;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.SerializationException;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Utility functions to help with Control Signal scope storage operation
 */
final class DynamoDbSignalStoreUtils {

    /**
     * Legacy Java deserialization accepts only classes matched by these patterns; the trailing !*
     * rejects every other class.
     */
    private static final ObjectInputFilter LEGACY_SIGNAL_FILTER = ObjectInputFilter.Config.createFilter(
        "java.**;com.appiancorp.**;!*");

    private DynamoDbSignalStoreUtils() {

    }

    /**
     * Updates the given byteConsumer with the size of the attribute value and returns a optional control signal.
     *
     * @param attributeValue - Deserializes this attribute to a Control Signal.
     * @param byteConsumer   - Tracks the size of the attribute as it's read for monitoring purposes.
     * @return an optional control signal.
     */
    static Optional<ControlSignal> getControlSignal(AttributeValue attributeValue, ByteConsumer byteConsumer) {
        if (attributeValue == null) {
            return Optional.empty();
        }

        // The attribute must be binary. Its size is counted before decoding, so a payload that
        // later fails to decode is still counted.
        byte[] bytes = attributeValue.b()
            .asByteArray();
        byteConsumer.accept(bytes.length);

        ControlSignal controlSignal;

        // First attempt to deserialize from the New Protocol Buffer format. If unsuccessful (InvalidProtocolBufferException)
        // then attempt to do it the Old Objectified way for backwards compatibility.
        try {
            controlSignal = ControlSignalSerializationUtils.deserialize(bytes);
        } catch (InvalidProtocolBufferException e) {
            // Only a protobuf parse error falls back to the legacy format. If legacy decoding also
            // fails, SerializationException propagates and aborts the whole read.
            controlSignal = legacyDeserialize(bytes);
        }

        // A null result becomes empty, so the signal is dropped rather than returned.
        return Optional.ofNullable(controlSignal);
    }

    // Deserialize the old fashioned way, for backwards compatibility.
    private static ControlSignal legacyDeserialize(byte[] bytes) {
        Object deserialized;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            in.setObjectInputFilter(LEGACY_SIGNAL_FILTER);
            deserialized = in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SerializationException(e);
        }
        if (deserialized instanceof ControlSignal) {
            return (ControlSignal) deserialized;
        }
        // A legacy payload that decodes to some other type is dropped by the caller.
        return null;
    }


    /**
     * Primary key of the control signal type
     */
    static Map<String, AttributeValue> controlSignalPrimaryKey(ControlDomain controlDomain) {
        // The partition key is the same for every signal, so the sort key alone tells signals
        // apart.
        return Map.of("partitionKey",
            DynamoDbConstants.controlSignalPartitionKeyAttribute, "sortKey",
            makeControlSignalSortKey(controlDomain));
    }

    /**
     * Example: type BULK_PROCESS, scope 7, filter uuid ab gives "BULK_PROCESS.7.ab". For any other
     * type, only "TYPE.scope" is used. A BULK_PROCESS domain must carry a ControlFilter, or the
     * get and cast fail.
     */
    static AttributeValue makeControlSignalSortKey(ControlDomain controlDomain) {
        if (controlDomain.getControlType() == ControlType.BULK_PROCESS) {

            return DynamoDbAttributeUtils.attributeValue(
                String.format("%s.%s.%s",
                    controlDomain.getControlType()
                        .name(), controlDomain.getScope(),
                    ((ControlFilter) controlDomain.getControlFilter()
                        .get())
                        .filterUuid()));
        }
        return DynamoDbAttributeUtils.attributeValue(
            String.format("%s.%s",
                controlDomain.getControlType()
                    .name(), controlDomain.getScope()));
    }

}
