package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.GenericFunctionRepository;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.services.ServiceContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Map;
import java.util.function.Supplier;

/** What an evaluation runs with: the session of its user and the functions it can call. */
public class AppianScriptContext implements Session {
  private final GenericFunctionRepository functionRepository;
  private final Session session;
  /**
   * Each context has its own environment, with no metrics recorder.
   */
  private final ExpressionEnvironment expressionEnvironment = new ExpressionEnvironment(null);
  /**
   * Cached values live as long as this context.
   */
  private final Map<String, Value> literalObjectReferenceValues = new HashMap<>();
  private final Map<String, Object> cachedObjects = new HashMap<>();

  private AppianBindings bindings;
  private Domain domain = Domain.DEFAULT;
  private ServiceContext serviceContext;
  private boolean epexEnabled;
  private String actorInvocationSuffix = "";

  public AppianScriptContext(GenericFunctionRepository functionRepository, Session session) {
    this.functionRepository = functionRepository;
    this.session = session;
  }

  /** A context for an evaluation that sees the bindings (the names of a process), as the builder sets it. */
  AppianScriptContext(GenericFunctionRepository functionRepository, Session session, AppianBindings bindings,
      Domain domain, ServiceContext serviceContext, boolean epexEnabled, String actorInvocationSuffix) {
    this(functionRepository, session);
    this.bindings = bindings;
    // The domain is never null: a missing one means DEFAULT.
    this.domain = domain == null ? Domain.DEFAULT : domain;
    this.serviceContext = serviceContext;
    this.epexEnabled = epexEnabled;
    // The suffix is never null: a missing one means "".
    this.actorInvocationSuffix = actorInvocationSuffix == null ? "" : actorInvocationSuffix;
  }

  /** The bindings the evaluation sees, or null when it sees none. */
  public AppianBindings getBindings() {
    return bindings;
  }

  /** The domain of names written without one. */
  public Domain getDomain() {
    return domain;
  }

  public boolean isEPExEnabled() {
    return epexEnabled;
  }

  /** The version suffix of the actors that this (actor's) evaluation requests. */
  public String getActorInvocationSuffix() {
    return actorInvocationSuffix;
  }

  public GenericFunctionRepository getFunctionRepository() {
    return functionRepository;
  }

  public Session getSession() {
    return session;
  }

  /**
   * The locale and zone come from the session, never from the service context.
   */
  @Override
  public Locale getLocale() {
    return session.getLocale();
  }

  @Override
  public TimeZone getTimeZone() {
    return session.getTimeZone();
  }

  /** The user of the evaluation's session. */
  @Override
  public String getUsername() {
    return session.getUsername();
  }

  /**
   * This is the session's user, the same as getUsername.
   */
  public String getEffectiveUsername() {
    return session.getUsername();
  }

  public ExpressionEnvironment getExpressionEnvironment() {
    return expressionEnvironment;
  }

  /** The value of the literal object reference kept under the key, loaded the first time it is asked for. */
  public Value getCachedLiteralObjectReference(LiteralObjectReference reference, String key, Supplier<Value> loader) {
    // Only the key finds the value; the reference plays no part.
    Value value = literalObjectReferenceValues.get(key);
    // A loader that returns null caches nothing and runs again on the next request.
    if (value == null) {
      value = loader.get();
      literalObjectReferenceValues.put(key, value);
    }
    return value;
  }

  /** The object kept under the key, or null when none is. */
  public Object getCachedObject(String key) {
    return cachedObjects.get(key);
  }

  public void cacheObject(String key, Object value) {
    cachedObjects.put(key, value);
  }

  /** The service context of the evaluating user, as the product's services take it. */
  public ServiceContext getServiceContext() {
    // Without a given service context, a new one is built from the session on every call.
    if (serviceContext != null) {
      return serviceContext;
    }
    return new ServiceContext(session.getUsername(), session.getLocale(), session.getTimeZone());
  }
}
