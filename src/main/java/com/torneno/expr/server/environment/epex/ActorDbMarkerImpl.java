/*
 * Tracks per-request markers in a key-value driver: each ActorRequestEvaluable maps to its
 * transactional identifier, writeMarker stores a fixed value under that key, hasMarker tests only
 * whether the key exists, and removeMarker deletes it. createNoOp returns an implementation whose
 * every method throws UnsupportedOperationException, so it suits only callers that never touch
 * markers.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;

import java.util.Objects;

public class ActorDbMarkerImpl implements ActorDbMarker {

    /**
     * Passed to deleteKeys so that removeMarker deletes the marker key immediately.
     */
    protected static final DeleteConfig TRANSACTION_ID_DELETE_CONFIG = DeleteConfig.IMMEDIATELY;
    private final Driver markerDriver;
    private static final Type<Integer> TXN_TYPE = Type.BOOLEAN;
    /**
     * The stored value is never read back, because hasMarker relies only on containsKey; the key's
     * presence is what marks the request.
     */
    private static final Integer TXN_PRESENT_VALUE = 1;

    public static ActorDbMarker create(Driver markerDriver) throws ExceptionInInitializerError {
        return new ActorDbMarkerImpl(markerDriver);
    }

    public static ActorDbMarker createNoOp() {
        return new FakeActorDbMarker();
    }

    /**
     * All three operations derive their key here, so a marker written for a request is found and
     * removed under the same key.
     */
    static DataProtocolKey getDataProtocolKey(ActorRequestEvaluable actorRequestEvaluable) {
        return actorRequestEvaluable.getTransactionalIdentifier();
    }

    ActorDbMarkerImpl(Driver markerDriver) {
        // A null driver fails with NullPointerException at construction instead of on first use.
        this.markerDriver = Objects.requireNonNull(markerDriver);
    }

    @Override
    public boolean hasMarker(ActorRequestEvaluable actorRequestEvaluable) {
        DataProtocolKey transactionKey = getDataProtocolKey(actorRequestEvaluable);
        return markerDriver.containsKey(transactionKey);
    }

    @Override
    public void writeMarker(ActorRequestEvaluable actorRequestEvaluable) {
        DataProtocolKey transactionKey = getDataProtocolKey(actorRequestEvaluable);
        markerDriver.upsert(transactionKey, TXN_TYPE, TXN_PRESENT_VALUE);
    }

    @Override
    public void removeMarker(ActorRequestEvaluable actorRequestEvaluable) {
        DataProtocolKey transactionKey = getDataProtocolKey(actorRequestEvaluable);
        markerDriver.deleteKeys(new DataProtocolKey[]{transactionKey}, TRANSACTION_ID_DELETE_CONFIG);
    }

    private static class FakeActorDbMarker implements ActorDbMarker {
        @Override
        public boolean hasMarker(ActorRequestEvaluable actorRequestEvaluable) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void writeMarker(ActorRequestEvaluable actorRequestEvaluable) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeMarker(ActorRequestEvaluable actorRequestEvaluable) {
            throw new UnsupportedOperationException();
        }
    }
}
