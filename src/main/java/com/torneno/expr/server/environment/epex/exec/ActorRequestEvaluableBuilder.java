/*
 * Converts an actor request evaluation between its positional Record form, including the JSON
 * payload of a Kafka consumer record, and individual fields, and then builds an
 * ActorRequestEvaluable from those fields. setActorRequestEvaluable unpacks an incoming record by
 * passing each index to a typed setter. The Value overloads unwrap their argument and delegate to
 * the public setters, which turn nulls into defaults such as a fresh runtime UUID, the ACTOR
 * domain, an empty map or -1 for continueAt. toActorRequestEvaluableRecord writes the same
 * positions back. Queue-level data such as partition, pmid and enqueue time travels separately
 * through toActorRequestEvaluableMetadata. Every setter mutates the builder's fields and returns
 * this, so calls chain.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.common.AppianVersion;
import com.torneno.core.data.ActorFactory;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.ServerActorDefinitionStore;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.frame.ActorFrame;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.i18n.LocaleRepository;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.util.ImmutableTimeZone;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class ActorRequestEvaluableBuilder {
	/**
	 * Kafka record timestamp when filled by setConsumerRecord; it is reported only through the
	 * metadata object and never written into the record.
	 */
	private Long enqueueTimeStamp;
	private String runtimeScopeUuid;
	private String actorDefinitionUuid;
	private String rootRuntimeUuid;

	/**
	 * Holds the result of ActorRequestTimeout.realizeAnnotationList rather than the raw argument,
	 * and is written back to the record through toStorageValue.
	 */
	private AnnotationList annotations;
	private ImmutableDictionary params;

	private String initiatorUsername;
	private String initiatorCalendarId;
	private Locale initiatorLocale;
	private ImmutableTimeZone initiatorTimeZone;

	/**
	 * Never null once a setter has run, because null or zero-length input is replaced by the
	 * shared EMPTY_ACTOR_FRAME_STACK.
	 */
	private Record[] actorFrameStack;
	private Domain domain;
	private String suffix;
	private String appianVersion;
	private Value continuationValue;
	/**
	 * -1 means no continue point; validateContinueAt maps both null and Integer.MIN_VALUE to this
	 * same -1.
	 */
	private int continueAt = -1;
	private Integer partition;
	private ImmutableDictionary map;
	private String incomingDefinition;
	private String incoming;
	private int depth;
	private boolean external;
	private boolean asynchronous;
	private Long pmid;
	private Long timeout;
	private String incomingParentRuntimeUuid;
	private Map<String, String> tracingSpanContext;
	private boolean hasSideEffects;
	/**
	 * Runtime scope of a qualifying top call frame, captured by setActorFrameStack;
	 * getRuntimeScopeUuid prefers it over runtimeScopeUuid only for ACTION-domain requests.
	 */
	private String actionRuntimeUuid;
	private final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier;

	/**
	 * Static and filled lazily by getSuiteConfiguration, so every builder reuses the configuration
	 * after the first lookup.
	 */
	private static SuiteConfiguration suiteConfiguration;

	/**
	 * Fails fast with a NullPointerException when the supplier is null; the supplier is handed out
	 * only through getActorRequestEvaluableFactorySupplier.
	 */
	public ActorRequestEvaluableBuilder(Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactorySupplier) {
		super();
		this.actorRequestEvaluableFactorySupplier = Objects.requireNonNull(actorRequestEvaluableFactorySupplier);
	}

	/**
	 * A null record resets every record-backed field to its default. Otherwise the record must
	 * have type ACTOR_REQUEST_EVAL, and its fourteen slots, indices 0 to 13, are each read through
	 * a Value overload that tolerates a null slot. Metadata fields such as partition and pmid are
	 * left untouched in both cases.
	 */
	public ActorRequestEvaluableBuilder setActorRequestEvaluable(Record actorRequestEvaluable) {
		if (actorRequestEvaluable == null) {
			setAppianVersion((String) null);
			setActorRequest((Value) null);
			setInvokingUserSession((Value) null);
			setActorFrameStack((Value) null);
			setRuntimeScopeUuid((String) null);
			setContinuationValue(null);
			setContinueAt((Integer) null);
			setMap((ImmutableDictionary) null);
			setIncomingDefinition((String) null);
			setIncoming((String) null);
			setDepth(null);
			setTimeout((Double) null);
			setIncomingParentRuntimeUuid((String) null);
			setTracingSpanContext((Map<String, String>) null);
		} else {
			if (!Type.ACTOR_REQUEST_EVAL.equals(actorRequestEvaluable.getType())) {
				throw new AutoscaledProcessIllegalArgumentRuntimeException(
						"Expected ACTOR_REQUEST_EVAL, received [" + actorRequestEvaluable.getType() + "]");
			}
			setAppianVersion((Value<String>) actorRequestEvaluable.getValueAtIndex(4));
			setActorRequest((Value<Record>) actorRequestEvaluable.getValueAtIndex(0));
			setInvokingUserSession((Value<Record>) actorRequestEvaluable.getValueAtIndex(1));
			setActorFrameStack((Value<Record[]>) actorRequestEvaluable.getValueAtIndex(2));
			setRuntimeScopeUuid((Value<String>) actorRequestEvaluable.getValueAtIndex(3));
			// The slot holds a variant. Its inner value is passed on, and
			// validateContinuationValue wraps that value again only if it is not already of
			// variant type. A null slot becomes null here, and then a NULL value wrapped in a
			// variant.
			Value<Variant> copyContinuationValue = actorRequestEvaluable.getValueAtIndex(5);
			setContinuationValue(!Value.isNull(copyContinuationValue) ? (Value) copyContinuationValue.getValue() : null);
			setContinueAt((Value<Integer>) actorRequestEvaluable.getValueAtIndex(6));
			setMap((Value<ImmutableDictionary>) actorRequestEvaluable.getValueAtIndex(7));
			setIncomingDefinition((Value<String>) actorRequestEvaluable.getValueAtIndex(8));
			setIncoming((Value<String>) actorRequestEvaluable.getValueAtIndex(9));
			setDepth((Value<Integer>) actorRequestEvaluable.getValueAtIndex(10));
			setTimeout((Value<Double>) actorRequestEvaluable.getValueAtIndex(11));
			setIncomingParentRuntimeUuid((Value<String>) actorRequestEvaluable.getValueAtIndex(12));
			setTracingSpanContext((Value<ImmutableDictionary>) actorRequestEvaluable.getValueAtIndex(13));
			setAppianVersion((String) null);
		}
		return this;
	}

	/**
	 * Slot order must stay in step with the indices read by setActorRequestEvaluable and
	 * setActorRequest, or a round trip would shift fields. The runtime scope comes from
	 * getRuntimeScopeUuid, a blank version falls back to configuration, the timeout is converted
	 * from a Java timestamp back to a double, and the tracing map becomes a dictionary.
	 */
	public Record toActorRequestEvaluableRecord() {

		return new Record(Type.ACTOR_REQUEST_EVAL,
				new Object[] { toActorRequest(), toInvokingUserSession(), actorFrameStack, getRuntimeScopeUuid(),
						getAppianVersion(), continuationValue, continueAt, map, incomingDefinition, incoming, depth,
						getTimeoutAsDouble(), incomingParentRuntimeUuid,
						EPExTracingUtils.convertSpanContextMapToImmutableDictionary(tracingSpanContext) });
	}

	/**
	 * Carries the queue and execution flags that have no slot in the record, so they survive only
	 * as long as this metadata object.
	 */
	public ActorRequestEvaluableMetadata toActorRequestEvaluableMetadata() {
		return new ActorRequestEvaluableMetadataImpl(external, hasSideEffects, asynchronous, partition, pmid,
				enqueueTimeStamp, rootRuntimeUuid);
	}

	/**
	 * A non-null record must be of type ACTOR_REQUEST. A null record sets annotations to null,
	 * domain to ACTOR and suffix to an empty string, and also assigns a fresh runtime scope UUID
	 * and an empty map.
	 */
	public ActorRequestEvaluableBuilder setActorRequest(Record actorRequest) {
		if (actorRequest != null) {
			if (!Type.ACTOR_REQUEST.equals(actorRequest.getType())) {
				throw new AutoscaledProcessIllegalArgumentRuntimeException(
						"Expected ACTOR_REQUEST, received [" + actorRequest.getType() + "]");
			}
			// The annotations slot holds a Record array, which ServerActorDefinitionStore.valueOf
			// turns into an AnnotationList before it is stored.
			setAnnotations((Value) actorRequest.getValueAtIndex(0));
			setActorDefinitionUuid((Value) actorRequest.getValueAtIndex(1));
			setParams((Value<ImmutableDictionary>) (Value) actorRequest.getValueAtIndex(2));
			setDomain((Value<String>) actorRequest.getValueAtIndex(3));
			setSuffix((Value<String>) actorRequest.getValueAtIndex(4));
		} else {
			setAnnotations((AnnotationList) null);
			setRuntimeScopeUuid((String) null);
			setMap((ImmutableDictionary) null);
			setDomain((String) null);
			setSuffix((String) null);
		}
		return this;
	}

	/**
	 * Writes five slots that mirror the indices read in setActorRequest; the domain is stored by
	 * its name, and null annotations or domain become null slots.
	 */
	public Record toActorRequest() {
		return new Record(Type.ACTOR_REQUEST,
				new Object[] { annotations != null ? annotations.toStorageValue() : null, actorDefinitionUuid, params,
						domain != null ? domain.getDomainName() : null, suffix });
	}

	private ActorRequestEvaluableBuilder setActorRequest(Value<Record> actorRequest) {
		return setActorRequest(actorRequest != null ? (Record) actorRequest.getValue() : null);
	}

	/**
	 * A null wrapper and a wrapper holding a null value both count as no session, which clears all
	 * initiator fields.
	 */
	private ActorRequestEvaluableBuilder setInvokingUserSession(Value<Record> invokingUserSession) {
		return setInvokingUserSession(
				invokingUserSession != null && invokingUserSession.getValue() != null ? (Record) invokingUserSession
						.getValue() : null);
	}

	/**
	 * Slots 0 to 3 hold the username, the calendar id, the locale string and the time zone id. The
	 * last two are turned back into a Locale and an ImmutableTimeZone by the String overloads.
	 */
	private ActorRequestEvaluableBuilder setInvokingUserSession(Record invokingUserSession) {
		if (invokingUserSession != null) {
			if (!Type.INVOKING_USER_SESSION.equals(invokingUserSession.getType())) {
				throw new AutoscaledProcessIllegalArgumentRuntimeException(
						"Expected INVOKING_USER_SESSION, received [" + invokingUserSession.getType() + "]");
			}
			setInitiatorUsername((String) invokingUserSession.getValueAtIndex(0).getValue());
			setInitiatorCalendarId((String) invokingUserSession.getValueAtIndex(1).getValue());
			setInitiatorLocale((String) invokingUserSession.getValueAtIndex(2).getValue());
			setInitiatorTimeZone((String) invokingUserSession.getValueAtIndex(3).getValue());
		} else {
			setInitiatorUsername((String) null);
			setInitiatorCalendarId((String) null);
			setInitiatorLocale((String) null);
			setInitiatorTimeZone((String) null);
		}
		return this;
	}

	/**
	 * A missing locale or time zone is filled from DefaultSession, so a serialized session always
	 * carries both; username and calendar id may remain null.
	 */
	private Record toInvokingUserSession() {
		return new Record(Type.INVOKING_USER_SESSION, new Object[] { initiatorUsername, initiatorCalendarId,
				initiatorLocale != null ? initiatorLocale.toString() : DefaultSession.getDefaultSession().getLocale()
						.toString(),
				initiatorTimeZone != null ? initiatorTimeZone.getID() : DefaultSession.getDefaultSession().getTimeZone()
						.getID() });
	}

	public ActorRequestEvaluableBuilder setEnqueueTimeStamp(Long enqueueTimeStamp) {
		this.enqueueTimeStamp = enqueueTimeStamp;
		return this;
	}

	public ActorRequestEvaluableBuilder setSideEffects(boolean hasSideEffects) {
		this.hasSideEffects = hasSideEffects;
		return this;
	}

	public ActorRequestEvaluableBuilder setPartition(Integer partition) {
		this.partition = partition;
		return this;
	}

	public ActorRequestEvaluableBuilder setAsynchronous(boolean isAsynchronous) {
		asynchronous = isAsynchronous;
		return this;
	}

	public ActorRequestEvaluableBuilder setPmid(Long pmid) {
		this.pmid = pmid;
		return this;
	}

	/**
	 * A null argument is replaced by the UUID of a freshly created actor, so each call with null
	 * mints a different scope.
	 */
	public ActorRequestEvaluableBuilder setRuntimeScopeUuid(String runtimeScopeUuid) {
		this.runtimeScopeUuid = validateRuntimeUuid(runtimeScopeUuid);
		return this;
	}

	private ActorRequestEvaluableBuilder setRuntimeScopeUuid(Value<String> runtimeScopeUuid) {
		return setRuntimeScopeUuid(runtimeScopeUuid != null ? (String) runtimeScopeUuid.getValue() : null);
	}

	// Action-domain requests use the runtime scope taken from the top call frame, if one was found
	private String getRuntimeScopeUuid() {
		// Compares the domain name with ACTION case-insensitively. Example: with domain ACTION,
		// actionRuntimeUuid "a" and runtimeScopeUuid "r", the result is "a"; with domain ACTOR it
		// is "r".
		return (actionRuntimeUuid != null && domain != null && Domain.ACTION.getDomainName().equalsIgnoreCase(
				domain.getDomainName())) ? actionRuntimeUuid : runtimeScopeUuid;
	}

	public ActorRequestEvaluableBuilder setActorDefinitionUuid(String actorDefinitionUuid) {
		this.actorDefinitionUuid = actorDefinitionUuid;
		return this;
	}

	public ActorRequestEvaluableBuilder setRootRuntimeUuid(String rootRuntimeUuid) {
		this.rootRuntimeUuid = rootRuntimeUuid;
		return this;
	}

	public ActorRequestEvaluableBuilder setIncomingParentRuntimeUuid(String incomingParentRuntimeUuid) {
		this.incomingParentRuntimeUuid = incomingParentRuntimeUuid;
		return this;
	}

	private ActorRequestEvaluableBuilder setIncomingParentRuntimeUuid(Value<String> incomingParentRuntimeUuid) {
		return setIncomingParentRuntimeUuid(incomingParentRuntimeUuid != null ? (String) incomingParentRuntimeUuid
				.getValue() : null);
	}

	private ActorRequestEvaluableBuilder setActorDefinitionUuid(Value<String> actorDefinitionUuid) {
		setActorDefinitionUuid(actorDefinitionUuid != null ? (String) actorDefinitionUuid.getValue() : null);
		return this;
	}

	public ActorRequestEvaluableBuilder setAnnotations(AnnotationList annotations) {
		this.annotations = ActorRequestTimeout.realizeAnnotationList(annotations);
		return this;
	}

	private ActorRequestEvaluableBuilder setAnnotations(Record[] annotations) {
		return setAnnotations(ServerActorDefinitionStore.valueOf(annotations));
	}

	private ActorRequestEvaluableBuilder setAnnotations(Value<Record[]> annotations) {
		setAnnotations(annotations != null ? (Record[]) annotations.getValue() : null);
		return this;
	}

	public ActorRequestEvaluableBuilder setParams(ImmutableDictionary params) {
		this.params = params;
		return this;
	}

	private ActorRequestEvaluableBuilder setParams(Value<ImmutableDictionary> params) {
		return setParams(params != null ? (ImmutableDictionary) params.getValue() : null);
	}

	public ActorRequestEvaluableBuilder setInitiatorUsername(String initiatorUsername) {
		this.initiatorUsername = initiatorUsername;
		return this;
	}

	public ActorRequestEvaluableBuilder setInitiatorCalendarId(String initiatorCalendarId) {
		this.initiatorCalendarId = initiatorCalendarId;
		return this;
	}

	public ActorRequestEvaluableBuilder setInitiatorLocale(Locale initiatorLocale) {
		this.initiatorLocale = initiatorLocale;
		return this;
	}

	private ActorRequestEvaluableBuilder setInitiatorLocale(String initiatorLocale) {
		// The locale string is resolved through LocaleRepository, not parsed here.
		return setInitiatorLocale(LocaleRepository.getLocale(initiatorLocale));
	}

	public ActorRequestEvaluableBuilder setInitiatorTimeZone(ImmutableTimeZone initiatorTimeZone) {
		this.initiatorTimeZone = initiatorTimeZone;
		return this;
	}

	private ActorRequestEvaluableBuilder setInitiatorTimeZone(String initiatorTimeZone) {
		// Unknown zone IDs fall back to GMT through getTimeZoneOrGMT, while null stays null so
		// that toInvokingUserSession can use the default session's zone.
		return setInitiatorTimeZone(initiatorTimeZone != null ? ImmutableTimeZone.getTimeZoneOrGMT(initiatorTimeZone)
				: null);
	}

	public ActorRequestEvaluableBuilder setServiceContext(ServiceContext serviceContext) {
		// Null clears all four initiator fields, so a later record takes its locale and zone from
		// DefaultSession.
		if (serviceContext == null) {
			setInitiatorUsername((String) null);
			setInitiatorCalendarId((String) null);
			setInitiatorLocale((Locale) null);
			setInitiatorTimeZone((ImmutableTimeZone) null);
		} else {
			// Runs first so the context's locale and time zone are populated before the getters
			// below read them.
			ServiceContextFactory.populateServiceContextI18nSettings(serviceContext);
			setInitiatorUsername(serviceContext.getName());
			setInitiatorCalendarId(serviceContext.getCalendarID());
			setInitiatorLocale(serviceContext.getLocale());
			setInitiatorTimeZone(ImmutableTimeZone.of(serviceContext.getTimeZone()));
		}
		return this;
	}

	/**
	 * Only a stack whose top frame qualifies under getActionRuntimeUUID updates actionRuntimeUuid;
	 * an empty or non-qualifying stack leaves any earlier value in place.
	 */
	public ActorRequestEvaluableBuilder setActorFrameStack(Record[] actorFrameStack) {
		Record[] validatedActorFrameStack = validateActorFrameStack(actorFrameStack);
		this.actorFrameStack = validatedActorFrameStack;
		if (validatedActorFrameStack.length > 0) {
			Optional<String> actionRuntimeUUID = getActionRuntimeUUID(new ActorFrameStack(validatedActorFrameStack));
			if (actionRuntimeUUID.isPresent()) {
				actionRuntimeUuid = actionRuntimeUUID.orElse(null);
			}
		}
		return this;
	}

	/**
	 * Returns the top frame's runtime scope UUID only when that frame is a call frame with a
	 * non-null exception actor UUID key. A null or empty stack, or any other top frame, yields an
	 * empty Optional.
	 */
	public static Optional<String> getActionRuntimeUUID(ActorFrameStack stack) {
		if (stack == null || stack.isEmpty()) {
			return Optional.empty();
		}

		ActorFrame topFrame = stack.peek();
		if (topFrame != null && topFrame.isCallFrame() && topFrame.getExceptionActorUuidKey() != null) {
			return Optional.of(topFrame.getRuntimeScopeUuid());
		}
		return Optional.empty();
	}

	private ActorRequestEvaluableBuilder setActorFrameStack(Value<Record[]> actorFrameStack) {
		// A null wrapper maps to the empty stack, and a null inner array is turned into the same
		// empty stack by validateActorFrameStack.
		return setActorFrameStack(actorFrameStack != null ? (Record[]) actorFrameStack.getValue()
				: EMPTY_ACTOR_FRAME_STACK);
	}

	public ActorRequestEvaluableBuilder setActorFrameStack(ActorFrameStack actorFrameStack) {
		return setActorFrameStack(actorFrameStack != null ? actorFrameStack.toRecords() : EMPTY_ACTOR_FRAME_STACK);
	}

	public ActorRequestEvaluableBuilder setDomain(Domain domain) {
		// Both null and Domain.DEFAULT are stored as ACTOR.
		this.domain = validateDomain(domain);
		return this;
	}

	private ActorRequestEvaluableBuilder setDomain(String domain) {
		// A null or empty name becomes ACTOR without a lookup; other names go through
		// Domain.getDomain, and setDomain(Domain) validates the result a second time.
		return setDomain(validateDomain(domain));
	}

	private ActorRequestEvaluableBuilder setDomain(Value<String> domain) {
		return setDomain(domain != null ? (String) domain.getValue() : null);
	}

	public ActorRequestEvaluableBuilder setSuffix(String suffix) {
		// A null suffix is stored as an empty string, so toActorRequest never writes a null
		// suffix.
		this.suffix = suffix != null ? suffix : "";
		return this;
	}

	private ActorRequestEvaluableBuilder setSuffix(Value<String> suffix) {
		return setSuffix(suffix != null ? (String) suffix.getValue() : "");
	}

	private static SuiteConfiguration getSuiteConfiguration() {
		if (suiteConfiguration == null) {
			suiteConfiguration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
		}
		return suiteConfiguration;
	}

	/**
	 * Stores the configured version metadata as a string, or an empty string when no metadata is
	 * configured.
	 */
	public ActorRequestEvaluableBuilder setAppianVersion() {
		AppianVersion currentAppianVersion = getSuiteConfiguration().getAppianVersionMetadata();
		appianVersion = (currentAppianVersion != null) ? currentAppianVersion.toString() : "";
		return this;
	}

	public ActorRequestEvaluableBuilder setAppianVersion(String appianVersion) {
		// Reset if null or empty
		if (Strings.isNullOrEmpty(appianVersion)) {
			return setAppianVersion();
		} else {
			this.appianVersion = appianVersion;
		}
		return this;
	}

	private ActorRequestEvaluableBuilder setAppianVersion(Value<String> appianVersionValue) {
		return setAppianVersion(appianVersionValue != null ? (String) appianVersionValue.getValue() : null);
	}

	private String getAppianVersion() {
		// A blank stored version is resolved at read time by reading the configuration directly,
		// bypassing the static cache used by getSuiteConfiguration.
		if (Strings.isNullOrEmpty(appianVersion)) {
			AppianVersion currentAppianVersion = ConfigurationFactory.getConfiguration(SuiteConfiguration.class)
					.getAppianVersionMetadata();
			return currentAppianVersion.toString();
		} else {
			return appianVersion;
		}
	}

	public ActorRequestEvaluableBuilder setContinuationValue(Value continuationValue) {
		// The stored value is always of VARIANT type after validateContinuationValue.
		this.continuationValue = validateContinuationValue(continuationValue);
		return this;
	}

	public Value getContinuationValue() {
		return continuationValue;
	}

	public ActorRequestEvaluableBuilder setContinueAt(Integer continueAt) {
		this.continueAt = validateContinueAt(continueAt);
		return this;
	}

	private ActorRequestEvaluableBuilder setContinueAt(Value<Integer> continueAtValue) {
		// A missing or NULL-valued slot gives -1, the same value as no continue point.
		return setContinueAt(!Value.isNull(continueAtValue) ? (Integer) continueAtValue.getValue() : -1);
	}

	public ActorRequestEvaluableBuilder setMap(ImmutableDictionary map) {
		// A null map is replaced with ImmutableDictionary.empty(), so the record never carries a
		// null map.
		this.map = (map != null) ? map : ImmutableDictionary.empty();
		return this;
	}

	private ActorRequestEvaluableBuilder setMap(Value<ImmutableDictionary> mapValue) {
		return setMap(mapValue != null ? (ImmutableDictionary) mapValue.getValue() : null);
	}

	public ActorRequestEvaluableBuilder setIncomingDefinition(String incomingDefinition) {
		this.incomingDefinition = incomingDefinition;
		return this;
	}

	private ActorRequestEvaluableBuilder setIncomingDefinition(Value<String> incomingDefinitionValue) {
		return setIncomingDefinition(incomingDefinitionValue != null ? (String) incomingDefinitionValue.getValue()
				: null);
	}

	public ActorRequestEvaluableBuilder setIncoming(String incoming) {
		this.incoming = incoming;
		return this;
	}

	private ActorRequestEvaluableBuilder setIncoming(Value<String> incomingValue) {
		return setIncoming(incomingValue != null ? (String) incomingValue.getValue() : null);
	}

	public ActorRequestEvaluableBuilder setDepth(int depth) {
		this.depth = depth;
		return this;
	}

	private ActorRequestEvaluableBuilder setDepth(Value<Integer> depthValue) {
		// A missing or NULL-valued slot gives depth 0.
		return setDepth(!Value.isNull(depthValue) ? (Integer) depthValue.getValue() : 0);
	}

	public ActorRequestEvaluableBuilder setExternal(boolean isExternal) {
		external = isExternal;
		return this;
	}

	public ActorRequestEvaluableBuilder setTimeout(Long timeout) {
		// Kept as a Java timestamp; getTimeoutAsDouble recomputes the double form that the record
		// needs.
		this.timeout = timeout;
		return this;
	}

	private ActorRequestEvaluableBuilder setTimeout(Double timeoutDouble) {
		// Null and NaN both clear the timeout; any other double is converted with
		// Cast.toJavaTimestamp.
		return setTimeout((timeoutDouble != null) && !timeoutDouble.isNaN() ? Cast.toJavaTimestamp(timeoutDouble)
				: null);
	}

	private ActorRequestEvaluableBuilder setTimeout(Value<Double> timeoutValue) {
		// A null wrapper and a null inner value are both treated as no timeout.
		if (timeoutValue == null) {
			return setTimeout((Double) null);
		}
		Double finalValue = timeoutValue.getValue();
		if (finalValue == null) {
			return setTimeout((Double) null);
		}
		return setTimeout(finalValue);
	}

	private Double getTimeoutAsDouble() {
		// Performs the inverse conversion with Cast.toKTimestamp for record slot 11, and yields
		// null when no timeout is set.
		return (timeout != null) ? (Double) Cast.toKTimestamp(timeout) : (Double) null;
	}

	public ActorRequestEvaluableBuilder setTracingSpanContext(Map<String, String> tracingSpanContext) {
		this.tracingSpanContext = tracingSpanContext;
		return this;
	}

	private ActorRequestEvaluableBuilder setTracingSpanContext(Value<ImmutableDictionary> tracingSpanContextValue) {
		// Value.isNull covers a missing slot; otherwise EPExTracingUtils turns the dictionary into
		// a String map.
		if (Value.isNull(tracingSpanContextValue)) {
			return setTracingSpanContext((Map<String, String>) null);
		}
		ImmutableDictionary tracingSpanContextDictionary = tracingSpanContextValue.getValue();
		return setTracingSpanContext(EPExTracingUtils.convertSpanContextDictionaryToMap(tracingSpanContextDictionary));
	}

	public ActorRequestEvaluable build() {
		// Passes the builder itself to the implementation, so every field should be set before
		// build is called.
		return new ActorRequestEvaluableImpl(this);
	}

	private static int validateContinueAt(Integer continueAt) {
		// Example: null or Integer.MIN_VALUE gives -1, while 3 stays 3.
		return (continueAt != null && continueAt != Integer.MIN_VALUE) ? continueAt.intValue() : DEFAULT_CONTINUE_AT;
	}

	private static final Record[] EMPTY_ACTOR_FRAME_STACK = new Record[0];
	private static final int DEFAULT_CONTINUE_AT = -1;
	private static final int DEFAULT_DEPTH = 0;

	private static Record[] validateActorFrameStack(Record[] actorFrameStack) {
		return ((actorFrameStack != null) && actorFrameStack.length > 0) ? actorFrameStack : EMPTY_ACTOR_FRAME_STACK;
	}

	private static Domain validateDomain(String domain) {
		return (domain != null && !domain.isEmpty()) ? Domain.getDomain(domain) : DEFAULT_DOMAIN;
	}

	private static Domain validateDomain(Domain domain) {
		return (domain != null && domain != Domain.DEFAULT) ? domain : DEFAULT_DOMAIN;
	}

	private static Value<Variant> validateContinuationValue(Value provisionalContinuationValue) {
		// Null first becomes a NULL-typed value. Any value not of VARIANT type is then wrapped in
		// a new Variant, and a value already of VARIANT type passes through unchanged. Example: an
		// integer value comes back as a variant wrapping that integer.
		if (provisionalContinuationValue == null) {
			provisionalContinuationValue = Type.NULL.valueOf(null);
		}
		if (!Type.VARIANT.equals(provisionalContinuationValue.getType())) {
			provisionalContinuationValue = Type.VARIANT.valueOf(new Variant(provisionalContinuationValue));
		}
		return provisionalContinuationValue;
	}

	private static String validateRuntimeUuid(String provisionalRuntimeScopeUuid) {
		return (provisionalRuntimeScopeUuid != null) ? provisionalRuntimeScopeUuid : ActorFactory.newActor().getUuid()
				.toString();
	}

	private static final Domain DEFAULT_DOMAIN = Domain.ACTOR;
	private static final String DEFAULT_SUFFIX = "";

	public ActorRequestEvaluableBuilder setConsumerRecord(ConsumerRecord<String, String> consumerRecord) {
		// The timestamp and partition come from the Kafka record itself. The JSON value is then
		// parsed as ACTOR_REQUEST_EVAL and unpacked, and that step leaves both fields untouched.
		enqueueTimeStamp = consumerRecord.timestamp();
		partition = consumerRecord.partition();
		String consumerRecordString = consumerRecord.value();
		Record actorRequestEvalRecord = (Record) Type.ACTOR_REQUEST_EVAL.fromJson(consumerRecordString);
		setActorRequestEvaluable(actorRequestEvalRecord);
		return this;
	}

	/**
	 * Package-private, so only code in this package can reach the factory supplier given to the
	 * constructor.
	 */
	Supplier<ActorRequestEvaluableFactory> getActorRequestEvaluableFactorySupplier() {
		return actorRequestEvaluableFactorySupplier;
	}
}
