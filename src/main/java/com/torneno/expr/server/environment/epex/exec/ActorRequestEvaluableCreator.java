/*
 * Builds an ActorRequestEvaluable from the values copied out of an
 * ActorRequestEvaluableFactoryImpl, and create() chooses one of three paths. If an actor request
 * record is given, it is packed with the session, frame stack, flags map and timeout into an
 * ACTOR_REQUEST_EVAL record and handed to createNew(). If a source evaluable is given, a new
 * request for the invoker definition is built from it. Otherwise an existing evaluable record is
 * decoded by position. createNew() applies the username/UUID transforms chosen by isUsername,
 * settles the side-effects flag and fills an ActorRequestEvaluableBuilder; the record path
 * overwrites actorRequestEvaluable and isUsername on the instance.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.common.AppianVersion;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.ServerActorDefinitionStore;
import com.torneno.expr.server.environment.epex.binding.UserUuidTransformationHelper;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.util.ImmutableTimeZone;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import static com.torneno.core.data.ActorFactory.newActor;
import static com.torneno.core.expr.Domain.ACTION;
import static com.torneno.core.expr.portable.string.Strings.isBlank;
import static com.torneno.core.type.Cast.toJavaTimestamp;
import static com.torneno.core.type.Cast.toKTimestamp;
import static com.torneno.expr.server.environment.epex.EPExPreconditions.checkArgument;
import static com.torneno.expr.server.environment.epex.EPExPreconditions.requireNonNullEPEx;
import static com.torneno.expr.server.environment.epex.binding.UserUuidTransformationHelper.TransformerType.USER_TO_UUID;
import static com.torneno.expr.server.environment.epex.binding.UserUuidTransformationHelper.TransformerType.UUID_TO_USER;
import static com.torneno.i18n.LocaleRepository.getLocale;
import static com.torneno.services.ServiceContextFactory.getServiceContext;
import static com.torneno.suite.cfg.ConfigurationFactory.getConfiguration;
import static java.util.Objects.requireNonNull;

final class ActorRequestEvaluableCreator {

  /**
   * Used when no continueAt is supplied, and by validateContinueAt when the stored value is null
   * or Integer.MIN_VALUE.
   */
  private static final int DEFAULT_CONTINUE_AT = -1;
  /**
   * A single shared zero-length array, used whenever a frame stack is null or no ActorFrameStack
   * is given.
   */
  private static final Record[] EMPTY_ACTOR_FRAME_STACK = new Record[0];
  /**
   * Holds the factory's evaluable record, but createWithActorRequestRecord replaces it with the
   * record it builds, and createNew replaces it again with the copy that carries the transformed
   * session and any side-effects flag.
   */
  private Record actorRequestEvaluable;
  private String initiatorUsername;
  private String domain;

  private ActorRequestEvaluable source;
  private Record actorRequestRecord;
  private Record invokingUserSession;
  private Record[] actorFrameStack;
  private ActorFrameStack stack;
  private Long timeout;
  private String overrideSuffix;
  private Value continuationValue;
  private Integer partition;
  private Long pmid;
  private String rootRuntimeUuid;
  private String invokerUuid;
  private boolean asynchronous;
  private String runtimeScopeUuid;
  private String invokerDefinitionUuid;
  private Long enqueueTimeStamp;
  /**
   * Three states: null skips every username/UUID transform, true converts with USER_TO_UUID and
   * false with UUID_TO_USER.
   */
  private Boolean isUsername;
  private int continueAt;
  private int initiateFlags;
  private boolean sideEffects;
  private ImmutableDictionary map;
  private int depth;
  private boolean external;
  private String incomingParentRuntimeUuid;
  private Map<String,String> tracingSpanContext;
  /**
   * Passed to each ActorRequestEvaluableFactoryImpl the builder creates, so the new evaluable
   * keeps the same size limit.
   */
  private final long largeActorSizeLimit;

  /**
   * Copies every input once, turning Optional getters into nullable fields; an absent continueAt
   * becomes -1.
   */
  public ActorRequestEvaluableCreator(ActorRequestEvaluableFactoryImpl ar) {
    actorRequestEvaluable = ar.getActorRequestEvaluable();
    actorRequestRecord = ar.getActorRequestRecord();
    invokingUserSession = ar.getInvokingUserSession();
    source = ar.getSource();
    actorFrameStack = ar.getActorFrameStack();
    stack = ar.getStack();
    isUsername = ar.isUsername();
    enqueueTimeStamp = ar.getEnqueueTimeStamp();
    overrideSuffix = ar.getOverrideSuffix().orElse(null);
    continuationValue = ar.getContinuationValue();
    invokerDefinitionUuid = ar.getInvokerDefinitionUuid();
    runtimeScopeUuid = ar.getRuntimeScopeUuid();
    continueAt = ar.getContinueAt().orElse(DEFAULT_CONTINUE_AT);
    domain = ar.getDomain();
    initiatorUsername = ar.getInitiatorUsername();
    invokerUuid = ar.getInvokerUuid();
    depth = ar.getDepth();
    partition = ar.getPartition().orElse(null);
    external = ar.getExternal();
    pmid = ar.getPmid().orElse(null);
    rootRuntimeUuid = ar.getRootRuntimeUuid();
    asynchronous = ar.getIsAsynchronous();
    timeout = ar.getTimeout();
    initiateFlags = ar.getInitiateFlags();
    map = ar.getMap();
    sideEffects = ar.getSideEffects();
    incomingParentRuntimeUuid = ar.getIncomingParentRuntimeUuid().orElse(null);
    tracingSpanContext = ar.getTracingSpanContext();
    largeActorSizeLimit = ar.getLargeActorRequestSizeLimit();
  }

  /**
   * Checked in this order: an actor request record wins over a source, and a source wins over a
   * raw evaluable record, so setting more than one input silently uses only the first.
   */
  public ActorRequestEvaluable create() {
    ActorRequestEvaluable result;

    if(actorRequestRecord != null ) {
      result = createWithActorRequestRecord();

    } else if (source != null) {
      result = createFromSource();

    } else
      result = createNew();
    return result;
  }

  /**
   * Reads an ACTOR_REQUEST_EVAL record by position: 0 request, 1 session, 2 frame stack, 3 runtime
   * scope UUID, 4 version string, 5 continuation, 6 continueAt, 7 flags map, 8 and 9 invoker
   * definition and invoker UUIDs, 10 depth, 11 timeout, 12 incoming parent runtime UUID, 13
   * tracing span context.
   */
  private ActorRequestEvaluable createNew() {

    //validate
    requireNonNullEPEx(actorRequestEvaluable, "actorRequestEvaluable");

    // The version string is read before the type check at validateActorRequestEval, so a record of
    // another type can fail here with a cast error first.
    final Value appianVersionValue = actorRequestEvaluable.getValueAtIndex(4);
    final String appianVersion = (String) appianVersionValue.getValue();

    // Currently returns the record unchanged; the version string is only passed along to the
    // builder.
    Record mainValue = migrateActorRequestEvaluable(actorRequestEvaluable, appianVersion);

    validateActorRequestEval(mainValue);

    // decompose mainValue into individual non-RecordValue values

    Record actorRequest = (Record) mainValue.getAtIndex(0);

    final Record transformedInvokingUserSession =
        transformInvokingUserSession((Record) mainValue.getAtIndex(1),
            this.isUsername);

    final Record[] copiedActorFrameStack = (Record[]) mainValue.getAtIndex(2);

    final String provisionalRuntimeScopeUuid = (String) mainValue.getAtIndex(3);
    // A missing scope UUID is replaced by the UUID of a freshly created actor, so the result
    // always has one.
    final String copiedRuntimeScopeUuid = provisionalRuntimeScopeUuid != null ? provisionalRuntimeScopeUuid : newActor().getUuid().toString();

    final ImmutableDictionary provisionalMap =
        (ImmutableDictionary) mainValue.getAtIndex(7);
    // This local map shadows the field and is the one that hasSideEffects and the side-effects
    // flag update use.
    ImmutableDictionary map = provisionalMap != null ? provisionalMap : ImmutableDictionary.empty();

    // validateContinuationValue always yields a VARIANT-typed value, so the transform below can
    // cast its content to Variant.
    Value validatedContinuationValue = validateContinuationValue((Value) mainValue.getAtIndex(5));
    final Value transformedContinuationValue = transformContinuationValue(validatedContinuationValue, this.isUsername);
    // For example, a stored 3 stays 3, while null or Integer.MIN_VALUE becomes -1.
    final int validatedContinueAt = validateContinueAt((Integer) mainValue.getAtIndex(6));

    // constructed mainValue is used here:
    actorRequestEvaluable = mainValue.set("invokingUserSession", Value.valueOf(transformedInvokingUserSession));

    // extract individual values from mainValue

    final String copiedInvokerDefinitionUuid = (String) mainValue.getAtIndex(8);
    // These two invoker fields are set only by the record path; in a record built by
    // createFromSource they are null.
    final String copiedInvokerUuid =  (String) mainValue.getAtIndex(9);

    final Integer integerDepth = (Integer) mainValue.getAtIndex(10);
    // A missing depth counts as 0.
    int depth = integerDepth != null ? integerDepth : 0;

    final Double timeoutDouble = (Double) mainValue.getAtIndex(11);
    // A NaN timeout is treated the same as a missing one, so neither reaches toJavaTimestamp.
    final Long timeout =
		timeoutDouble == null ? null :
		   	timeoutDouble.isNaN() ? null : toJavaTimestamp(timeoutDouble); 

    final String copiedIncomingParentRuntimeUuid = (String) mainValue.getAtIndex(12);
    
    // A non-empty span context given to the factory wins; otherwise the one stored at index 13 of
    // the record is converted to a map.
    Map<String,String> updatedTracingSpanContext = tracingSpanContext;

    if(updatedTracingSpanContext == null || updatedTracingSpanContext.isEmpty()) {
      ImmutableDictionary tracingSpanContextDictionary = (ImmutableDictionary) mainValue.getAtIndex(13);
      updatedTracingSpanContext = EPExTracingUtils.convertSpanContextDictionaryToMap(tracingSpanContextDictionary);
    }
    boolean sideEffects = false;

    // Throws through requireNonNullEPEx when the record has no request at index 0.
    requiredNonNull(actorRequest);

    // The request record is read by position: 0 annotation records, 1 definition UUID, 2 params, 3
    // domain name, 4 suffix.
    final AnnotationList annotations = ServerActorDefinitionStore.valueOf(
        (Record[]) actorRequest.getAtIndex(0));
    final String actorDefinitionUuid = (String) actorRequest.getAtIndex(1);
    final ImmutableDictionary params = (ImmutableDictionary) actorRequest.getAtIndex(2);
    final ImmutableDictionary transformedParams = transformParams(params, this.isUsername);
    final String provisionalDomain = (String) actorRequest.getAtIndex(3);
    // A null or empty domain name falls back to Domain.ACTOR.
    final Domain domain = provisionalDomain == null || provisionalDomain.isEmpty() ? Domain.ACTOR : Domain.getDomain(provisionalDomain);
    final String suffix = getSuffix(actorRequest, overrideSuffix);

    // Once the flag is set, it is written both into the evaluable record and into the flags map,
    // so the two stay in agreement.
    if(this.sideEffects || hasSideEffects(domain, map)) {
      sideEffects = true;
      actorRequestEvaluable = ActorRequestFlags.updateSideEffectsFlag(actorRequestEvaluable, true);
      map = ActorRequestFlags.updateSideEffectsFlag(map, true);
    }

    // Session fields are read by position: 0 username, 1 calendar id, 2 locale, 3 time zone; any
    // null field throws NullPointerException here.
    final String copiedInitiatorUsername = getInvokingUserSessionField(Objects.requireNonNull(transformedInvokingUserSession), 0);
    final String initiatorCalendarId = getInvokingUserSessionField(transformedInvokingUserSession, 1);
    final Locale initiatorLocale = getLocale(getInvokingUserSessionField(transformedInvokingUserSession, 2));
    // An unrecognised time zone id falls back to GMT instead of failing.
    final ImmutableTimeZone initiatorTimeZone = ImmutableTimeZone.getTimeZoneOrGMT(getInvokingUserSessionField(transformedInvokingUserSession, 3));

    return new ActorRequestEvaluableBuilder(() -> new ActorRequestEvaluableFactoryImpl(largeActorSizeLimit))
        .setPartition(this.partition)
        .setSideEffects(sideEffects)
        .setPmid(pmid)
        .setRootRuntimeUuid(rootRuntimeUuid)
        .setActorRequestEvaluable(actorRequestEvaluable)
        .setAsynchronous(this.asynchronous)
        .setEnqueueTimeStamp(enqueueTimeStamp)
        .setRuntimeScopeUuid(copiedRuntimeScopeUuid)
        .setActorDefinitionUuid(actorDefinitionUuid)
        .setAnnotations(annotations)
        .setParams(transformedParams)
        .setInitiatorUsername(copiedInitiatorUsername)
        .setInitiatorCalendarId(initiatorCalendarId)
        .setInitiatorLocale(initiatorLocale)
        .setInitiatorTimeZone(initiatorTimeZone)
        .setActorFrameStack(copiedActorFrameStack)
        .setDomain(domain)
        .setSuffix(suffix)
        .setAppianVersion(appianVersion)
        .setContinuationValue(transformedContinuationValue)
        .setContinueAt(validatedContinueAt)
        .setMap(map)
        .setIncomingDefinition(copiedInvokerDefinitionUuid)
        .setIncoming(copiedInvokerUuid)
        .setDepth(depth)
        .setExternal(this.external)
        .setTimeout(timeout)
        .setIncomingParentRuntimeUuid(copiedIncomingParentRuntimeUuid)
        .setTracingSpanContext(updatedTracingSpanContext)
        .build();
  }

  /**
   * A non-null override always wins, even an empty one; otherwise a missing suffix at index 4
   * becomes "".
   */
  private String getSuffix(Record actorRequest, String overrideSuffix) {
    if(overrideSuffix == null) {
      final String provisionalSuffix = (String) actorRequest.getAtIndex(4);
      return provisionalSuffix != null ? provisionalSuffix : "";
    }

    return overrideSuffix;
  }

  private void requiredNonNull(Record actorRequestRecord) {
    requireNonNullEPEx(actorRequestRecord, "actorRequest.actorDefinitionUuid");
  }

  private boolean hasSideEffects(Domain domain, ImmutableDictionary map) {
    // For an action domain, or any request with a pmid, side effects hold unless the map marks the
    // actor as yielded. For any other domain the map must also carry the side-effects flag: not
    // yielded with the flag gives true, and not yielded without the flag gives false.
    return isActionOrKProcess(domain) ? !ActorRequestFlags.isYieldedActor(map) : !ActorRequestFlags.isYieldedActor(map) && ActorRequestFlags.isSideEffectsActor(map);
  }

  private boolean isActionOrKProcess(Domain domain) {
    // anything with a pmid is treated as a kprocess
    return ACTION.equals(domain) || pmid != null;
  }

  /**
   * Builds a new request for the invoker definition with empty annotations and params, reusing the
   * source's version, flags map and, when the initiator matches, its locale settings.
   */
  private ActorRequestEvaluable createFromSource() {
    final String appianVersion = this.source.getAppianVersion();
    final String suffix = this.overrideSuffix == null ? "" : this.overrideSuffix;

    final String initiatorCalendarId;
    final Locale initiatorLocale;
    final ImmutableTimeZone initiatorTimeZone;

    // When the initiator differs from the source's, calendar, locale and time zone are loaded from
    // that user's service context instead of being copied.
    if (initiatorUsername.equals(this.source.getInitiatorUsername())) {
      initiatorCalendarId = this.source.getInitiatorCalendarId();
      initiatorLocale = this.source.getInitiatorLocale();
      initiatorTimeZone = this.source.getInitiatorTimeZone();
    } else {
      ServiceContext serviceContext = getServiceContext(initiatorUsername);
      ServiceContextFactory.populateServiceContextI18nSettings(serviceContext);

      initiatorCalendarId = serviceContext.getCalendarID();
      initiatorLocale = serviceContext.getLocale();
      initiatorTimeZone = ImmutableTimeZone.of(serviceContext.getTimeZone());
    }

    // Fields follow the ACTOR_REQUEST layout that createNew reads: annotations, definition UUID,
    // params, domain and suffix.
    final Record actorRequest = new Record(Type.ACTOR_REQUEST,
        new Record[0],
        invokerDefinitionUuid,
        ImmutableDictionary.empty(),
        domain,
        suffix);

    final Record invokingUserSession =
        new Record(Type.INVOKING_USER_SESSION, initiatorUsername, initiatorCalendarId,
            initiatorLocale.toString(), initiatorTimeZone.getID());

    final Record transformedInvokingUserSession =
        transformInvokingUserSession(invokingUserSession, this.isUsername);

    final AppianVersion currentAppianVersion =
        getConfiguration(SuiteConfiguration.class).getAppianVersionMetadata();
    final Double timeoutDouble = timeout != null ? toKTimestamp(timeout) : null;

    // initiateFlags are merged into the source's map before any side-effects decision is made on
    // it.
    final ImmutableDictionary mapWithFlagsInitialized = ActorRequestFlags.updateFlags(this.source.getMap(), initiateFlags);
    Domain actorDomain = Domain.getDomain(domain);
    boolean sourceHasSideEffects = hasSideEffects(this.source.getDomain(), mapWithFlagsInitialized);
    boolean actorHasSideEffects = isActionOrKProcess(actorDomain);
    final ImmutableDictionary mapAfterSideEffects;
    // The flag is cleared when the source had side effects but this actor is neither an action nor
    // has a pmid, and it is set in the opposite case; when both agree, the map is left as it is.
    if (!actorHasSideEffects && sourceHasSideEffects) {
      mapAfterSideEffects = ActorRequestFlags.updateSideEffectsFlag(mapWithFlagsInitialized, false);
    } else if (actorHasSideEffects && !sourceHasSideEffects) {
      mapAfterSideEffects = ActorRequestFlags.updateSideEffectsFlag(mapWithFlagsInitialized, true);
    } else {
      mapAfterSideEffects = mapWithFlagsInitialized;
    }

    Value validatedContinuationValue = validateContinuationValue(this.continuationValue);
    final Value transformedContinuationValue = transformContinuationValue(validatedContinuationValue, this.isUsername);

    final Map<String,String> spanContext = tracingSpanContext != null && !tracingSpanContext.isEmpty() ? 
        tracingSpanContext : this.source.getTracingSpanContext();

    // Indexes 8 and 9 are left null here; the invoker UUID reaches the builder through setIncoming
    // instead.
    Record actorRequestEvaluable =
        new Record(Type.ACTOR_REQUEST_EVAL,
            actorRequest,
            transformedInvokingUserSession,
            actorFrameStack,
            runtimeScopeUuid,
            currentAppianVersion.toString(),
            transformedContinuationValue,
            continueAt,
            mapAfterSideEffects,
            null,
            null,
            depth,
            timeoutDouble,
            incomingParentRuntimeUuid,
            EPExTracingUtils.convertSpanContextMapToImmutableDictionary(spanContext));

    final String copiedInitiatorUsername = getInvokingUserSessionField(transformedInvokingUserSession, 0);
    return new ActorRequestEvaluableBuilder(() -> new ActorRequestEvaluableFactoryImpl(largeActorSizeLimit))
        .setActorRequestEvaluable(actorRequestEvaluable)
        .setPartition(partition)
        .setRootRuntimeUuid(rootRuntimeUuid)
        .setAsynchronous(this.asynchronous)
        .setPmid(pmid)
        .setSideEffects(actorHasSideEffects)
        .setEnqueueTimeStamp(null)
        .setRuntimeScopeUuid(runtimeScopeUuid)
        .setActorDefinitionUuid(invokerDefinitionUuid)
        .setAnnotations(AnnotationList.valueOf())
        .setParams(ImmutableDictionary.empty())
        .setInitiatorUsername(copiedInitiatorUsername)
        .setInitiatorCalendarId(initiatorCalendarId)
        .setInitiatorLocale(initiatorLocale)
        .setInitiatorTimeZone(initiatorTimeZone)
        .setActorFrameStack(validateActorFrameStack(actorFrameStack))
        .setDomain(actorDomain)
        .setSuffix(suffix)
        .setAppianVersion(appianVersion)
        .setContinuationValue(transformedContinuationValue)
        .setContinueAt(continueAt)
        .setMap(mapAfterSideEffects)
        .setDepth(depth)
        .setIncomingParentRuntimeUuid(incomingParentRuntimeUuid)
        .setIncoming(invokerUuid)
        .setTracingSpanContext(spanContext).build();
  }

  /**
   * After building the evaluable record, this method forces isUsername to true, so createNew
   * converts the session username and any map params with USER_TO_UUID.
   */
  private ActorRequestEvaluable createWithActorRequestRecord() {

    requireNonNullEPEx(actorRequestRecord, "actorRequest");
    requireNonNullEPEx(invokingUserSession,"invokingUserSession");

    checkArgument(Type.ACTOR_REQUEST == actorRequestRecord.getType(),
        "Expect ACTOR_REQUEST, "
            + "but received ["
            + actorRequestRecord.getType() + "]");

    // The frame stack comes from the ActorFrameStack object, not from the actorFrameStack array
    // field.
    final Record[] validatedActorFrameStack = stack != null ? validateActorFrameStack(stack.toRecords()) : EMPTY_ACTOR_FRAME_STACK;

    final AppianVersion currentAppianVersion = getConfiguration(SuiteConfiguration.class).getAppianVersionMetadata();

    // With no map, a new flags map is built from initiateFlags alone; otherwise the flags are
    // merged into the given map.
    final ImmutableDictionary mapWithFlagsInitialized = map == null ?
        ActorRequestFlags.createFlagsMapByFlags(initiateFlags) : ActorRequestFlags.updateFlags(map, initiateFlags);

    final Record actorRequestRecordWithOverriddenSuffix;

    // Records are rebuilt instead of changed in place, copying the first four request fields and
    // putting the override in the suffix slot.
    if (overrideSuffix != null) {
      final String overrideSuffixString = overrideSuffix;
      Object[] actorRequestFieldsWithOverriddenSuffix = new Object[] {
          actorRequestRecord.getAtIndex(0),
          actorRequestRecord.getAtIndex(1),
          actorRequestRecord.getAtIndex(2),
          actorRequestRecord.getAtIndex(3),
          overrideSuffixString };

      actorRequestRecordWithOverriddenSuffix = new Record(actorRequestRecord.getType(), actorRequestFieldsWithOverriddenSuffix);
    } else {
      actorRequestRecordWithOverriddenSuffix = actorRequestRecord;
    }

    // A blank scope UUID is replaced by a new actor UUID. For an action domain, matched
    // case-insensitively, the action runtime UUID found on the stack then takes priority when one
    // exists.
    String runtimeUuid = !isBlank(runtimeScopeUuid) ? runtimeScopeUuid : newActor().getUuid().toString();
    if(ACTION.getDomainName().equalsIgnoreCase(domain)) {
      Optional<String> actionRuntimeUUID = ActorRequestEvaluableBuilder.getActionRuntimeUUID(stack);
      if (actionRuntimeUUID.isPresent()) {
        runtimeUuid = actionRuntimeUUID.get();
      }
    }

    // A Java timeout is converted to the double form that createNew converts back with
    // toJavaTimestamp.
    final Double timeoutDouble = timeout != null ? toKTimestamp(timeout) : null;

    // Positions must match what createNew reads, with the invoker definition UUID at 8 and the
    // invoker UUID at 9.
    Record localActorRequestEvaluable = new Record(Type.ACTOR_REQUEST_EVAL,
        actorRequestRecordWithOverriddenSuffix,
        invokingUserSession,
        validatedActorFrameStack,
        runtimeUuid,
        currentAppianVersion.toString(),
        (continuationValue!=null)?continuationValue:Type.NULL.valueOf(null),
        continueAt,
        mapWithFlagsInitialized,
        invokerDefinitionUuid,
        invokerUuid,
        depth,
        timeoutDouble,
        incomingParentRuntimeUuid,
        EPExTracingUtils.convertSpanContextMapToImmutableDictionary(tracingSpanContext)
    );

    this.actorRequestEvaluable = localActorRequestEvaluable;
    isUsername = true;
    return createNew();
  }

  private static Record migrateActorRequestEvaluable(Record actorRequestEvaluable, String appianVersionValue) {
    return actorRequestEvaluable;
  }

  private static void validateActorRequestEval(Record actorRequestEvalRecord) {
    if (actorRequestEvalRecord.getType() != Type.ACTOR_REQUEST_EVAL) {
      throw new IllegalArgumentException("actorRequestEvaluable of incorrect type [" + actorRequestEvalRecord.getType() + "]");
    }
  }

  /**
   * Only the "username" field is converted; a null session or a null isUsername returns the
   * session as given.
   */
  private static Record transformInvokingUserSession(
      Record invokingUserSession,  Boolean isUsername) {
    if (isUsername == null || invokingUserSession == null) {
      return invokingUserSession;
    }
    UserUuidTransformationHelper userUuidTransformationHelper = new UserUuidTransformationHelper();

    if (isUsername) {
      return userUuidTransformationHelper.transformUserUuidRecordField(invokingUserSession, "username",
          USER_TO_UUID);
    }
    return userUuidTransformationHelper.transformUserUuidRecordField(invokingUserSession, "username",
        UUID_TO_USER);
  }

  private static ImmutableDictionary transformParams(ImmutableDictionary params, Boolean isUsername) {
    if (isUsername == null || params == null) {
      return params;
    }
    UserUuidTransformationHelper userUuidTransformationHelper = new UserUuidTransformationHelper();
    if (isUsername) {
      return userUuidTransformationHelper.transformDictionary(params, USER_TO_UUID);
    }
    else {
      return userUuidTransformationHelper.transformDictionary(params, UUID_TO_USER);
    }
  }

  /**
   * Only a VARIANT holding a MAP is converted, and it is rebuilt as a new VARIANT of a MAP; null,
   * NULL and any other content are returned unchanged.
   */
  private static Value transformContinuationValue(Value continuationValue, Boolean isUsername) {
    if(isUsername == null || continuationValue == null || continuationValue.isNull()) { 
      return continuationValue;
    }
    else {
      Variant continuationValueVariant = (Variant) continuationValue.getValue();
    
      if (continuationValueVariant == null || continuationValueVariant.isNull() || continuationValueVariant.getType() !=  Type.MAP) {
        return continuationValue;
      }
      else {
        UserUuidTransformationHelper userUuidTransformationHelper = new UserUuidTransformationHelper();
        if (isUsername) {
          return Type.VARIANT.valueOf(
              new Variant(Type.MAP.valueOf(
                  userUuidTransformationHelper.transformContinuationValue(
                  (ImmutableDictionary) continuationValueVariant.getValue(), USER_TO_UUID))));
        }
        else {
          return Type.VARIANT.valueOf(
              new Variant(Type.MAP.valueOf(
                  userUuidTransformationHelper.transformContinuationValue(
                  (ImmutableDictionary) continuationValueVariant.getValue(), UUID_TO_USER))));
        }
      }
    }
  }

  private static String getInvokingUserSessionField(Record invokingUserSession, int index) {
    return requireNonNull((String) invokingUserSession.getAtIndex(index));
  }

  private static Record[] validateActorFrameStack(final Record[] actorFrameStack) {
    return actorFrameStack != null ? actorFrameStack : EMPTY_ACTOR_FRAME_STACK;
  }

  /**
   * For example, a null input becomes a NULL-typed value, which is then wrapped in a Variant, so
   * the caller always gets a VARIANT.
   */
  private static Value validateContinuationValue(Value provisionalContinuationValue){
    if(provisionalContinuationValue == null)
      provisionalContinuationValue = Type.NULL.valueOf(null);
    if(!Type.VARIANT.equals(provisionalContinuationValue.getType()))
      provisionalContinuationValue = Type.VARIANT.valueOf(new Variant(provisionalContinuationValue));
    return provisionalContinuationValue;
  }

  /**
   * Integer.MIN_VALUE is treated the same as null and mapped to -1.
   */
  private static int validateContinueAt(final Integer continueAt) {
    return continueAt != null && continueAt != Integer.MIN_VALUE ? continueAt : DEFAULT_CONTINUE_AT;
  }
}
