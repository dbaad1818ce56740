package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.frame.ActorFrame;
import com.torneno.expr.server.environment.epex.logging.ActorRequestEvaluableDebugType;
import com.torneno.expr.server.environment.epex.logging.ActorRequestEvaluableNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.services.ScopeStore;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/** Build an {@link ActorRequestEvaluable} that is a continuation of another {@link ActorRequestEvaluable}.
 * This class will just take an {@link ActorRequestEvaluable} and a continuation value and will build and return
 * a new {@link ActorRequestEvaluable}. The new requests are not enqueued/dequeued or executed by this class.
 * */
public final class ActorRequestEvaluableContinuationFactoryImpl implements ActorRequestEvaluableContinuationFactory {

    private static final Logger LOG = Logger.getLogger(ActorRequestEvaluableContinuationFactoryImpl.class);

    @Deprecated
    public ActorRequestEvaluableContinuationFactoryImpl() {
        super();
    }

    //returns a copy of <code>source</code> whose message properties and continuation value are
    //<code>msgProperties</code>, with <code>token</code> added when given.
    @Override
    public ActorRequestEvaluable buildWithContinuationValue(
        ActorRequestEvaluable source,
        ImmutableDictionary msgProperties,
        Integer partition,
        String token) {
        // A null source fails here with NullPointerException, before anything is built.
        Objects.requireNonNull(source);
        Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier = source.getActorRequestEvaluableFactorySupplier();
        ActorRequestEvaluableBuilder builder = new ActorRequestEvaluableBuilder(actorRequestEvaluableFactorySupplier);
        // A null msgProperties is treated as an empty dictionary. A non-null token is stored under
        // "token" as a string and replaces any existing entry.
        ImmutableDictionary withValidatedContinuationValue = msgProperties != null ? msgProperties : ImmutableDictionary.empty();
        if (token != null) {
            withValidatedContinuationValue = withValidatedContinuationValue.set(DefaultSession.getDefaultSession(), "token",
                Type.STRING.valueOf(token));
        }

        Record recordToCopy = source.getActorRequestEvalRecord();
        // Copies fields 0 to 13 of the source record, so the copy keeps the source's record type
        // and values.
        final Object[] replace = new Object[14];
        for (int i = 0; i < replace.length; i++) {
            replace[i] = recordToCopy.getAtIndex(i);
        }
        // Only the message properties slot changes. The same merged dictionary also becomes the
        // continuation value below.
        replace[5] = new Variant(Type.MAP.valueOf(withValidatedContinuationValue)); // index 5 is msgProperties

        Record actorRequestEvalRecord = new Record(recordToCopy.getType(), replace);

        Long enqueueTimeStamp = source.getEnqueueTimeStamp();
        String rootRuntimeUuid = source.getRootRuntimeUuid();
        Value continuationValue = Type.MAP.valueOf(withValidatedContinuationValue);
        // An explicit partition wins. Otherwise the source's partition is used, and the result may
        // still be null.
        if (partition == null && source.getPartition().isPresent()) {
            partition = source.getPartition().get();
        }

        boolean external = source.isExternal();
        Long pmid = source.getKProcessModelId().orElse(null);
        boolean isAsynchronous = source.isAsynchronous();
        boolean hasSideEffects = source.hasSideEffects();
        return builder
            .setActorRequestEvaluable(actorRequestEvalRecord)
            .setEnqueueTimeStamp(enqueueTimeStamp)
            .setRootRuntimeUuid(rootRuntimeUuid)
            .setContinuationValue(continuationValue)
            .setPartition(partition)
            .setExternal(external)
            .setPmid(pmid)
            .setAsynchronous(isAsynchronous)
            .setSideEffects(hasSideEffects)
            .build();
    }

    /**
     * Will attempt to create an {@link ActorRequestEvaluable} from {@code source}'s actor frame stack. The actor
     * frame stack is inspected for the first {@link com.torneno.core.data.Record} where isCallFrame(dataFrameOnly)
     * evaluates to true. The frames after that call frame are passed to the {@link ActorRequestEvaluableFactory}.
     * @throws NullPointerException if {@code source == null}
     * @return an {@link Optional} that will contain an {@link ActorRequestEvaluable} if one can be built from
     * {@code source}'s actor frame stack with {@code continuationValue}. An
     * {@link Optional#empty()} result indicates no call frame was found or the {@code actorFrameStack} is not present
     * in {@code source}.
     * Will not be {@code null}.
     * */
    @Override
    public Optional<ActorRequestEvaluable> createContinuationActorRequest(
        ActorRequestEvaluable source,
        Value continuationValue,
        boolean isOuterActorCompletion,
        boolean isContinuationRequestFromK,
        @Nullable DriverAccess transactionalDriver,
        ScopeStore scopeStore) {

        final Record[] actorFrameStack = source.getActorFrameStack();
        if (actorFrameStack == null) {
            return Optional.empty();
        }

        // Only the first call frame in stack order is used. Data-only frames before it are skipped
        // and later frames are not inspected. A stack with no call frame yields empty.
        for (int i = 0; i < actorFrameStack.length; i++) {
            Record actorFrame = actorFrameStack[i];

            Integer dataFrameOnly = getDataFrameOnly(actorFrame);
            if (!isCallFrame(dataFrameOnly)) {
                continue;
            }

            String definitionUuid = getDefinitionUuid(actorFrame);
            String runtimeScopeUuid = getRuntimeScopeUuid(actorFrame);

            Integer continueAt = getContinueAt(actorFrame);
            String suffix = getSuffix(actorFrame);
            String domain = getDomain(actorFrame);
            // The frames after the call frame become the continuation's stack. Its first frame, if
            // any, belongs to the process being returned to.
            Record[] passActorFrameStack = getPassActorFrameStack(source, i, actorFrameStack, runtimeScopeUuid);
            String continuationUsername = getContinuationUsername(source, isOuterActorCompletion, passActorFrameStack, transactionalDriver, scopeStore);
            // Continuations from K load the partition from the parent process scope, which must
            // exist and be non-null. Other continuations inherit the source's partition, possibly
            // null.
            Integer partition = isContinuationRequestFromK
                ? getKSyncSubContinuationPartition(source, passActorFrameStack, scopeStore)
                : source.getPartition().orElse(null);
            int depth = getDepth(source, isOuterActorCompletion);
            Long timeout = getTimeout(actorFrame);

            boolean continuationDebugMode = getDebugModeForContinuation(source, isOuterActorCompletion, passActorFrameStack, transactionalDriver,
                scopeStore);
            Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier = source.getActorRequestEvaluableFactorySupplier();
            ActorRequestEvaluable actorRequestEvaluable = actorRequestEvaluableFactorySupplier.get()
                    .setContinuationValue(continuationValue)
                    .setInvokerDefinitionUuid(definitionUuid)
                    .setRuntimeScopeUuid(runtimeScopeUuid)
                    .setContinueAt(continueAt)
                    .setDomain(domain)
                    .setOverrideSuffix(suffix)
                    .setInitiatorUsername(continuationUsername)
                    .setPartition(partition)
                    .setTimeout(timeout)
                    .setInitiateFlags(continuationDebugMode ? 2 : 0)
                    .setDepth(depth)
                    .setUsername(true)
                    .build(source, passActorFrameStack);
            return Optional.of(actorRequestEvaluable);
        }
        return Optional.empty();
    }

    private static boolean isCallFrame(Integer dataFrameOnly) {
        // A null flag is treated as not a call frame.
        return dataFrameOnly != null && ActorFrame.isCallFrame(dataFrameOnly);
    }

    /**
     * Frame layout used by these getters: 0 definition uuid, 1 runtime scope uuid, 3 continueAt, 4
     * data-frame flag, 5 suffix, 6 domain, 7 timeout.
     */
    private static Integer getDataFrameOnly(Record actorFrame) {
        return (Integer) actorFrame.getAtIndex(4);
    }

    private static String getDomain(Record actorFrame) {
        return (String) actorFrame.getAtIndex(6);
    }

    private static String getSuffix(Record actorFrame) {
        return (String) actorFrame.getAtIndex(5);
    }

    private static Integer getContinueAt(Record actorFrame) {
        return (Integer) actorFrame.getAtIndex(3);
    }

    private static String getRuntimeScopeUuid(Record actorFrame) {
        return (String) actorFrame.getAtIndex(1);
    }

    private static String getDefinitionUuid(Record actorFrame) {
        return (String) actorFrame.getAtIndex(0);
    }

    private static Long getTimeout(Record actorFrame) {
        // The timeout is stored as a double. Null or NaN means no timeout, and any other value is
        // converted with Cast.toJavaTimestamp.
        Double timeoutDouble = (Double) actorFrame.getAtIndex(7);
        return timeoutDouble == null || timeoutDouble.isNaN()
            ? null
            : Cast.toJavaTimestamp(timeoutDouble);
    }

    private static int getDepth(ActorRequestEvaluable source, boolean isOuterActorCompletion) {
        // Completing the outer actor returns to the caller one level up. For example, a source
        // depth of 3 gives 2.
        return isOuterActorCompletion ? source.getDepth() - 1 : source.getDepth();
    }

    /** Returns an array containing the stack frames of {@code actorFrameStack} that follow frame {@code i},
     * also skipping the next frame when it has the same runtime scope uuid as frame {@code i}.
     *
     * The resulting stack frames will be in the same order as they were provided in {@code actorFrameStack}.
     * */
    private static Record[] getPassActorFrameStack(ActorRequestEvaluable source, int i, Record[] actorFrameStack, String runtimeScopeUuid) {
        // Example: a stack of length 5 with the call frame at i=1, where frame 2 shares its
        // runtime scope uuid, gives cutAt 3. Frames 3 and 4 are copied.
        int length = actorFrameStack.length;
        int cutAt = i + 1;
        // The cutAt < length check keeps the lookahead inside the array when the call frame is the
        // last one.
        if (i < cutAt && cutAt < length && runtimeScopeUuid != null && runtimeScopeUuid.equals(actorFrameStack[cutAt].getAtIndex(1))) {
            // the following frame belongs to the same runtime scope, skip it as well
            cutAt++;
        }
        int targetLength = length - cutAt;
        // Clamped to 0 so the allocation and copy below never receive a negative length.
        if (targetLength < 0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Cannot have targetLength [" + targetLength + "], normalizing to 0");
                ActorRequestEvaluableNonSensitiveLogger.nsDebugActorRequestEvaluable(
                    ActorRequestEvaluableDebugType.TARGET_LENGTH_NORMALIZED, source);
            }
            targetLength = 0;
        }
        Record[] passActorFrameStack = new Record[targetLength];
        System.arraycopy(actorFrameStack, cutAt, passActorFrameStack, 0, targetLength); // src, srcPos, dest, destPos, length
        return passActorFrameStack;
    }

    private static String getContinuationUsername(ActorRequestEvaluable source,
                                                  boolean isOuterActorCompletion,
                                                  Record[] actorFrameStack,
                                                  @Nullable DriverAccess transactionalDriver,
                                                  ScopeStore scopeStore) {
        // On outer completion the first remaining frame identifies the parent process, and its
        // initiator becomes the username. With an empty stack, or otherwise, the source's
        // initiator is kept.
        if (isOuterActorCompletion && actorFrameStack.length != 0) {
            // Reset the username to that of the user who started the parent process being returned to
            Record actorFrameInParentProcess = actorFrameStack[0];
            String runtimeScopeUuidInParentProcess = getRuntimeScopeUuid(actorFrameInParentProcess);
            String initiator = getProcessInitiator(source, runtimeScopeUuidInParentProcess, transactionalDriver, scopeStore);
            if (LOG.isDebugEnabled()) {
                String actorDefinitionUuidInParentProcess = getDefinitionUuid(actorFrameInParentProcess);
                LOG.debug(ActorRequestEvaluableUtils.getIdentifierForLogMessage(actorDefinitionUuidInParentProcess,
                    runtimeScopeUuidInParentProcess, false)
                    + " Resetting upon subprocess completion to parent process initiator [" + initiator + "]");
                ActorRequestEvaluableNonSensitiveLogger.nsDebugActorRequestEvaluable(
                    ActorRequestEvaluableDebugType.RESET_TO_PARENT_PROCESS_INITIATOR, source);
            }
            return initiator;
        }

        return source.getInitiatorUsername();
    }

    private static String getProcessInitiator(ActorRequestEvaluable source, String runtimeScopeUuid,
                                              @Nullable DriverAccess transactionalDriver, ScopeStore scopeStore) {
        EPExBindings bindings = getProcessPropertiesBindings(source, runtimeScopeUuid, transactionalDriver, scopeStore);
        return bindings.getProcessBindingsAccess().getProcessInitiator();
    }

    private static Integer getKSyncSubContinuationPartition(ActorRequestEvaluable source, Record[] actorFrameStack, ScopeStore scopeStore) {
        // A K continuation needs a parent frame to find the partition. An empty stack is an
        // illegal state.
        if (actorFrameStack.length == 0) {
            throw new AutoscaledProcessIllegalStateRuntimeException("cannot access partition to enqueue continuation");
        }
        Record parentActorFrame = actorFrameStack[0];
        String runtimeScopeUuidInParentProcess = getRuntimeScopeUuid(parentActorFrame);

        //we load the scope data to compute the actor process partition
        return getPartition(source, runtimeScopeUuidInParentProcess, scopeStore);
    }

    private static Integer getPartition(ActorRequestEvaluable source, String runtimeScopeUuid, ScopeStore scopeStore) {
        //we load the scope data to compute the actor process partition
        EPExBindings bindings = getProcessPropertiesBindings(source, runtimeScopeUuid, null, scopeStore);
        Integer partition = bindings.getProcessBindingsAccess().getPartition();
        // A parent process without a partition fails the precondition instead of enqueuing on a
        // null partition.
        EPExPreconditions.checkArgument(partition != null, "Attempted to enqueue continuation on invalid partition");
        return partition;
    }

    private static EPExBindings getProcessPropertiesBindings(ActorRequestEvaluable source, String runtimeScopeUuid,
                                                             @Nullable DriverAccess transactionalDriver, ScopeStore scopeStore) {
        // Always reads the PP domain in the source's initiator locale. A null driver is passed as
        // an empty Optional.
        return scopeStore.newBindingsViaProcessUuid(runtimeScopeUuid, source.getInitiatorLocale(), Domain.PP, Optional.ofNullable(transactionalDriver));
    }

    private static boolean getDebugModeForContinuation(ActorRequestEvaluable source,
                                                       boolean isOuterActorCompletion,
                                                       Record[] actorFrameStack,
                                                       @Nullable DriverAccess transactionalDriver,
                                                       ScopeStore scopeStore) {
        // Uses the same parent-frame rule as the username. Without a parent frame the debug flag
        // comes from the source's own flags map.
        if (isOuterActorCompletion && actorFrameStack.length != 0) {
            // Reset startedForDebugging to that of the parent process when resuming the parent process from the subprocess
            Record actorFrameInParentProcess = actorFrameStack[0];
            String runtimeScopeUuidInParentProcess = getRuntimeScopeUuid(actorFrameInParentProcess);
            EPExBindings propertiesBindings = getProcessPropertiesBindings(source, runtimeScopeUuidInParentProcess, transactionalDriver, scopeStore);
            return propertiesBindings.getProcessBindingsAccess().isStartedForDebugging();
        } else {
            return ActorRequestFlags.isDebuggedActor(source.getMap());
        }
    }

}
