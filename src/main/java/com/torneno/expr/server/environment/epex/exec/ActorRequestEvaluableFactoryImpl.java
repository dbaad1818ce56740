/*
 * Builds ActorRequestEvaluable objects by gathering inputs into mutable fields, handing the
 * factory itself to ActorRequestEvaluableCreator, and rejecting any result whose JSON is over a
 * byte limit. Callers chain the fluent setters first. Each build overload then fills only the
 * fields for its own input shape before creating: a Kafka record, a parsed record, a record with a
 * session and frame stack, or a source with frame records. No field is ever reset, so values from
 * earlier setters or builds stay on the instance and reach later builds. The getters expose the
 * gathered state, and some wrap nullable values in Optional.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.exceptions.ActorRequestSizeException;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.logging.ActorRequestEvaluableNonSensitiveLogger;
import com.torneno.services.ServiceContext;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class ActorRequestEvaluableFactoryImpl implements ActorRequestEvaluableFactory {
  /**
   * Upper bound on the UTF-8 byte length of a built evaluable's JSON; a size exactly equal to it
   * is still accepted.
   */
  private final long actorRequestSizeLimit;
  private com.torneno.core.data.Record actorRequestEvaluable;
  /**
   * Three states: true from buildWithUsername or setUsername(true), false from the
   * buildWithUserUuid overloads or setUsername(false), and null from the plain build overloads
   * that make no choice.
   */
  private Boolean isUsername;
  private boolean isAsynchronous;
  private Long pmid;
  private String rootRuntimeUuid;
  private Long enqueueTimeStamp;
  private String overrideSuffix;
  private com.torneno.core.expr.portable.Value continuationValue;
  private String invokerDefinitionUuid;
  private String runtimeScopeUuid;
  private Integer continueAt;
  private String domain;
  private String initiatorUsername;
  private String invokerUuid;
  private int depth;
  private Integer partition;
  /**
   * These three are set only by the record-plus-session build overload or by their plain setters.
   */
  private com.torneno.core.data.Record actorRequestRecord;
  private com.torneno.core.data.Record invokingUserSession;
  private ActorFrameStack stack;
  /**
   * These two are set only by the source-plus-frames build overload or by their plain setters.
   */
  private ActorRequestEvaluable source;
  private com.torneno.core.data.Record[] actorFrameStack;
  private boolean isExternal;
  private Long timeout;
  private int initiateFlag;
  private ImmutableDictionary map;
  private boolean sideEffects;
  private String incomingParentRuntimeUuid;
  private Map<String, String> tracingSpanContext;

  public ActorRequestEvaluableFactoryImpl(long actorRequestSizeLimit) {
    this.actorRequestSizeLimit = actorRequestSizeLimit;
  }

  @Override
  public ActorRequestEvaluable buildWithUserUuid(ConsumerRecord<String, String> consumerRecord) {
    return build(consumerRecord, false);
  }

  @Override
  public ActorRequestEvaluable build(ConsumerRecord<String, String> consumerRecord) {
    // Null is passed on as the isUsername choice, which leaves it unspecified instead of picking
    // either form.
    return build(consumerRecord, null);
  }

  public ActorRequestEvaluable buildWithUsername(com.torneno.core.data.Record actorRequestEvaluable) {
    return build(actorRequestEvaluable, true);
  }

  @Override
  public ActorRequestEvaluable buildWithUserUuid(com.torneno.core.data.Record actorRequestEvaluable) {
    return build(actorRequestEvaluable, false);
  }

  @Override
  public ActorRequestEvaluable build(com.torneno.core.data.Record actorRequestEvaluable) {
    return build(actorRequestEvaluable, null);
  }

  private ActorRequestEvaluable build(ConsumerRecord<String, String> consumerRecord, Boolean isUsername) {
    // The Kafka record's timestamp and partition overwrite any values given earlier through
    // setEnqueueTimeStamp or setPartition.
    this.enqueueTimeStamp = consumerRecord.timestamp();
    this.partition = consumerRecord.partition();

    // The message value is parsed as JSON against the ACTOR_REQUEST_EVAL type and cast to Record.
    // It then takes the same path as the record overloads, size check included.
    return build((com.torneno.core.data.Record) Type.ACTOR_REQUEST_EVAL.fromJson(consumerRecord.value()), isUsername);
  }

  @Override
  public ActorRequestEvaluable build(
      com.torneno.core.data.Record actorRequestRecord, ServiceContext serviceContext, ActorFrameStack actorFrameStack) {
    // The service context is first reduced to an invoking-user-session record holding username,
    // calendar, locale and time zone. It is then handled exactly like the record-plus-session
    // overload.
    return this.build(actorRequestRecord, ActorRequestEvaluableUtils.invokingUserSession(serviceContext), actorFrameStack);
  }

  private ActorRequestEvaluable build(com.torneno.core.data.Record actorRequestEvaluable, Boolean isUsername) {
    this.isUsername = isUsername;
    this.actorRequestEvaluable = actorRequestEvaluable;

    // The creator receives this factory with every field set so far, including any left over from
    // earlier builds on the same instance.
    ActorRequestEvaluable newActorRequestEvaluable = new ActorRequestEvaluableCreator(this).create();
    return requireValidActorSize(newActorRequestEvaluable);
  }

  @Override
  public ActorRequestEvaluable build(
      com.torneno.core.data.Record actorRequestRecord,
      com.torneno.core.data.Record invokingUserSession,
      ActorFrameStack actorFrameStack) {
    // Only these three fields change here; isUsername and the parsed actorRequestEvaluable keep
    // whatever an earlier call left in them.
    this.actorRequestRecord = actorRequestRecord;
    this.invokingUserSession = invokingUserSession;
    this.stack = actorFrameStack;

    ActorRequestEvaluable newActorRequestEvaluable = new ActorRequestEvaluableCreator(this).create();
    return requireValidActorSize(newActorRequestEvaluable);
  }

  @Override
  public ActorRequestEvaluable build(ActorRequestEvaluable source, com.torneno.core.data.Record[] actorFrameStack) {
    // Only source and the frame records change here; every other field keeps its earlier value.
    this.source = source;
    this.actorFrameStack = actorFrameStack;

    ActorRequestEvaluable newActorRequestEvaluable = new ActorRequestEvaluableCreator(this).create();
    return requireValidActorSize(newActorRequestEvaluable);
  }

  public Long getEnqueueTimeStamp() {
    return enqueueTimeStamp;
  }

  @Override
  public ActorRequestEvaluableFactory setEnqueueTimeStamp(Long enqueueTimeStamp) {
    // Like the other fluent setters, this returns the same factory so calls can be chained before
    // a build.
    this.enqueueTimeStamp = enqueueTimeStamp;
    return this;
  }

  /**
   * Optional getters such as this one return empty when the field was never set or was set to
   * null.
   */
  public Optional<String> getOverrideSuffix() {
    return Optional.ofNullable(overrideSuffix);
  }

  @Override
  public ActorRequestEvaluableFactory setOverrideSuffix(String overrideSuffix) {
    this.overrideSuffix = overrideSuffix;
    return this;
  }

  @Override
  public ActorRequestEvaluableFactory setExternal(boolean isExternal) {
    this.isExternal = isExternal;
    return this;
  }

  public com.torneno.core.expr.portable.Value getContinuationValue() {
    return continuationValue;
  }

  @Override
  public ActorRequestEvaluableFactory setContinuationValue(
      final com.torneno.core.expr.portable.Value continuationValue) {
    this.continuationValue = continuationValue;
    return this;
  }

  public String getInvokerDefinitionUuid() {
    return invokerDefinitionUuid;
  }

  @Override
  public ActorRequestEvaluableFactory setInvokerDefinitionUuid(final String invokerDefinitionUuid) {
    this.invokerDefinitionUuid = invokerDefinitionUuid;
    return this;
  }

  public String getRuntimeScopeUuid() {
    return runtimeScopeUuid;
  }

  @Override
  public ActorRequestEvaluableFactory setRuntimeScopeUuid(final String runtimeScopeUuid) {
    this.runtimeScopeUuid = runtimeScopeUuid;
    return this;
  }

  public Optional<Integer> getContinueAt() {
    return Optional.ofNullable(continueAt);
  }

  @Override
  public ActorRequestEvaluableFactory setContinueAt(final Integer continueAt) {
    this.continueAt = continueAt;
    return this;
  }

  public String getDomain() {
    return domain;
  }

  @Override
  public ActorRequestEvaluableFactory setDomain(final String domain) {
    this.domain = domain;
    return this;
  }

  public String getInitiatorUsername() {
    return initiatorUsername;
  }

  @Override
  public ActorRequestEvaluableFactory setInitiatorUsername(final String initiatorUsername) {
    this.initiatorUsername = initiatorUsername;
    return this;
  }

  public String getInvokerUuid() {
    return invokerUuid;
  }

  @Override
  public ActorRequestEvaluableFactory setInvokerUuid(final String invokerUuid) {
    this.invokerUuid = invokerUuid;
    return this;
  }

  public int getDepth() {
    return depth;
  }

  @Override
  public ActorRequestEvaluableFactory setDepth(final int depth) {
    this.depth = depth;
    return this;
  }

  public Optional<Integer> getPartition() {
    return Optional.ofNullable(partition);
  }

  @Override
  public ActorRequestEvaluableFactory setPartition(final Integer partition) {
    this.partition = partition;
    return this;
  }

  public com.torneno.core.data.Record getActorRequestEvaluable() {
    return actorRequestEvaluable;
  }

  /**
   * Plain void setter outside the fluent chain. The next record-based build through the private
   * overload overwrites this field.
   */
  public void setActorRequestEvaluable(com.torneno.core.data.Record actorRequestEvaluable) {
    this.actorRequestEvaluable = actorRequestEvaluable;
  }

  public Boolean isUsername() {
    return isUsername;
  }

  /**
   * Gives the tri-state flag a definite value. However, any build overload that sets isUsername
   * will still replace it with its own true, false or null.
   */
  @Override
  public ActorRequestEvaluableFactory setUsername(boolean username) {
    isUsername = username;
    return this;
  }

  public com.torneno.core.data.Record getActorRequestRecord() {
    return actorRequestRecord;
  }

  public void setActorRequestRecord(com.torneno.core.data.Record actorRequestRecord) {
    this.actorRequestRecord = actorRequestRecord;
  }

  public com.torneno.core.data.Record getInvokingUserSession() {
    return invokingUserSession;
  }

  public void setInvokingUserSession(com.torneno.core.data.Record invokingUserSession) {
    this.invokingUserSession = invokingUserSession;
  }

  public Optional<Long> getPmid() {
    return Optional.ofNullable(pmid);
  }

  @Override
  public ActorRequestEvaluableFactory setPmid(Long pmid) {
    this.pmid = pmid;
    return this;
  }

  public String getRootRuntimeUuid() {
    return rootRuntimeUuid;
  }

  @Override
  public ActorRequestEvaluableFactory setRootRuntimeUuid(final String rootRuntimeUuid) {
    this.rootRuntimeUuid = rootRuntimeUuid;
    return this;
  }

  public boolean getIsAsynchronous() {
    return isAsynchronous;
  }

  @Override
  public ActorRequestEvaluableFactory setAsynchronous(boolean isAsynchronous) {
    this.isAsynchronous = isAsynchronous;
    return this;
  }

  public ActorFrameStack getStack() {
    return stack;
  }

  public void setStack(ActorFrameStack stack) {
    this.stack = stack;
  }

  public ActorRequestEvaluable getSource() {
    return source;
  }

  public void setSource(ActorRequestEvaluable source) {
    this.source = source;
  }

  public com.torneno.core.data.Record[] getActorFrameStack() {
    return actorFrameStack;
  }

  public ActorRequestEvaluableFactory setActorFrameStack(com.torneno.core.data.Record[] actorFrameStack) {
    this.actorFrameStack = actorFrameStack;
    return this;
  }

  public boolean getExternal() {
    return isExternal;
  }

  @Override
  public ActorRequestEvaluableFactory setTimeout(Long timeout) {
    this.timeout = timeout;
    return this;
  }

  public Long getTimeout() {
    return timeout;
  }

  @Override
  public ActorRequestEvaluableFactory setInitiateFlags(int flags) {
    this.initiateFlag = flags;
    return this;
  }

  public int getInitiateFlags() {
    return initiateFlag;
  }

  @Override
  public ActorRequestEvaluableFactory setMap(ImmutableDictionary map) {
    this.map = map;
    return this;
  }

  public ImmutableDictionary getMap() {
    return this.map;
  }

  @Override
  public ActorRequestEvaluableFactory setSideEffect(boolean sideEffects) {
    this.sideEffects = sideEffects;
    return this;
  }

  public boolean getSideEffects() {
    return sideEffects;
  }

  public Optional<String> getIncomingParentRuntimeUuid() {
    return Optional.ofNullable(incomingParentRuntimeUuid);
  }

  @Override
  public ActorRequestEvaluableFactory setIncomingParentRuntimeUuid(String incomingParentRuntimeUuid) {
    this.incomingParentRuntimeUuid = incomingParentRuntimeUuid;
    return this;
  }

  public Map<String, String> getTracingSpanContext() {
    return tracingSpanContext;
  }

  @Override
  public ActorRequestEvaluableFactory setTracingSpanContext(Map<String, String> tracingSpanContext) {
    this.tracingSpanContext = tracingSpanContext;
    return this;
  }

  long getLargeActorRequestSizeLimit() {
    return actorRequestSizeLimit;
  }

  /**
   * The limit counts encoded bytes, not characters. For example, with a limit of 1000, a
   * 999-character JSON holding one two-byte character is 1000 bytes and passes, while the same
   * length with two such characters is 1001 bytes and fails.
   */
  private ActorRequestEvaluable requireValidActorSize(ActorRequestEvaluable actorRequestEvaluable) {
    final String json = actorRequestEvaluable.toJson();
    // A null JSON counts as zero bytes, so it passes for any non-negative limit.
    final long size = json == null ? 0 : json.getBytes(StandardCharsets.UTF_8).length;
    if (size > actorRequestSizeLimit) {
      // The error is logged before the throw, and the exception carries the runtime UUID, the
      // measured size and the limit.
      ActorRequestEvaluableNonSensitiveLogger.nsErrorActorTooLarge(actorRequestEvaluable, size, actorRequestSizeLimit);
      throw new ActorRequestSizeException(actorRequestEvaluable.getRuntimeUuid(), size, actorRequestSizeLimit);
    }
    return actorRequestEvaluable;
  }
}
