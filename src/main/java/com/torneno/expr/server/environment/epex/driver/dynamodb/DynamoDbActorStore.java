/*
 * Stores actor request records in DynamoDB and hands back pointers to them, then reads and deletes
 * them again through those pointers. Every operation goes through one multi-part driver on the
 * actor definition storage domain, and that driver takes its per-value size limit from the
 * configuration rather than from the key. storeActor writes each record under a fresh random key
 * scoped by the record's runtime UUID. getActor and deleteActors parse pointers back into keys,
 * skip those that do not parse, and turn driver failures into actor reference or storage
 * exceptions.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.LargeActorStore;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.driver.composite.DriverPointer;
import com.torneno.expr.server.environment.epex.driver.composite.ParsedDriverPointer;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.ActorReferenceException;
import com.torneno.expr.server.environment.epex.exceptions.ActorRequestSizeException;
import com.torneno.expr.server.environment.epex.exceptions.BindingValueSizeException;
import com.torneno.expr.server.environment.epex.exceptions.LargeActorStorageRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputExceededException;

public class DynamoDbActorStore implements LargeActorStore {
    private static final String ACTOR_REFERENCE_DOMAIN_FORMAT = "actorReference!%s";
    private static final String COULD_NOT_FETCH_ACTOR_REFERENCE_FORMAT = "Could not fetch actor reference from pointer: %s";
    private static final String COULD_NOT_PARSE_POINTER_FORMAT = "Could not parse actor pointer from: %s";
    private final DynamoDbMultiPartDriver driver;

    public DynamoDbActorStore(final DynamoDbInitializer initializer, final EPExConfiguration configuration) {
        Objects.requireNonNull(initializer);
        driver = new DynamoDbUnlimitedSizeDriver(StorageDomain.ACTOR_DEFINITION_STORE, initializer, configuration);
    }

    @Override
    public DataPointer storeActor(final Record actor) throws ActorReferenceException {
        Objects.requireNonNull(actor);
        final String runtimeUuid;
        try {
            // Field 3 of the record must be a non-null String holding the runtime UUID; a wrong
            // type, a missing field or null all end in the catch below.
            runtimeUuid = Objects.requireNonNull((String) actor.getValueAtIndex(3).getValue());
        } catch (Exception e) {
            throw new ActorReferenceException("Not a valid actor request", e);
        }

        // The random UUID gives each stored actor its own key, so storing the same record twice
        // writes two separate items under the same scope.
        final DataProtocolKey key = DataProtocolKey.empty()
                .setScope(runtimeUuid)
                .setBase(ACTOR_REFERENCE_DOMAIN_FORMAT.formatted(UUID.randomUUID()));
        try {
            driver.upsert(key, Type.ACTOR_REQUEST_EVAL, actor);
        } catch (BindingValueSizeException e) {
            // The size limit here is the configured actor request limit, so an oversized record is
            // reported with both its actual size and the allowed size.
            throw new ActorRequestSizeException(runtimeUuid, e.getActualSizeBytes(), e.getExpectedMaxBytes());
        }
        return DriverPointer.of(key, driver);
    }

    @Override
    public Box<Record> getActor(final DataPointer dataPointer)
            throws ActorReferenceException, ScopeStoreRuntimeException {
        Objects.requireNonNull(dataPointer);
        final Optional<ParsedDriverPointer> optionalParsedDriverPointer = ParsedDriverPointer.of(dataPointer);
        // A pointer that cannot be parsed yields an empty box instead of an exception.
        if(optionalParsedDriverPointer.isEmpty()){
            return Box.empty();
        }
        final ParsedDriverPointer parsedDriverPointer = optionalParsedDriverPointer.get();
        // Stays null if building the driver pointer fails, which makes the error message use the
        // parsed pointer instead of the resolved one.
        DataPointer pointer = null;
        try {
            pointer = DriverPointer.of(parsedDriverPointer, driver);
            return pointer.fetch(Type.ACTOR_REQUEST_EVAL);
        } catch (ScopeStoreRuntimeException e) {
            // Throttling by the table is kept apart as a storage runtime error; any other store
            // failure is treated as a bad actor reference.
            if (e.getCause() instanceof ProvisionedThroughputExceededException) {
                throw new LargeActorStorageRuntimeException("Could not fetch actor from underlying store", e);
            } else {
                throw actorReferenceException(parsedDriverPointer, pointer, e);
            }
        } catch (Exception e) {
            throw actorReferenceException(parsedDriverPointer, pointer, e);
        }
    }

    private static ActorReferenceException actorReferenceException(final ParsedDriverPointer parsedDriverPointer,
                                                                   final DataPointer pointer,
                                                                   final Exception e) {
        String msg = pointer != null
                ? COULD_NOT_FETCH_ACTOR_REFERENCE_FORMAT.formatted(pointer)
                : COULD_NOT_PARSE_POINTER_FORMAT.formatted(parsedDriverPointer);
        return new ActorReferenceException(msg, parsedDriverPointer.getTargetDataProtocolKey(), e);
    }

    @Override
    public void deleteActors(final List<DataPointer> dataPointers) {
        Objects.requireNonNull(dataPointers);
        // Pointers that do not parse are dropped without error, so the delete covers only the keys
        // that could be recovered.
        final DataProtocolKey[] protocolKeys = dataPointers.stream()
                .map(ParsedDriverPointer::of)
                .flatMap(Optional::stream)
                .map(ParsedDriverPointer::getTargetDataProtocolKey)
                .toArray(DataProtocolKey[]::new);
        // Skip the delete call when there are no keys
        if (protocolKeys.length > 0) {
            // Deletes right away rather than scheduling an expiry.
            driver.deleteKeys(protocolKeys, DeleteConfig.IMMEDIATELY);
        }
    }

    @VisibleForTesting
    DynamoDbMultiPartDriver getDriver() {
        return driver;
    }

    /**
     * Uses the same limit for every key, read from the configuration at each call.
     */
    private static final class DynamoDbUnlimitedSizeDriver extends DynamoDbMultiPartDriver {
        private final EPExConfiguration configuration;

        public DynamoDbUnlimitedSizeDriver(StorageDomain storageDomain,
                                           DynamoDbInitializer initializer,
                                           EPExConfiguration configuration) {
            super(storageDomain, initializer);
            this.configuration = Objects.requireNonNull(configuration);
        }

        @Override
        public long getValueSizeLimitBytes(final DataProtocolKey key) {
            return configuration.getActorRequestSizeLimitBytes();
        }
    }

}
