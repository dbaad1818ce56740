package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.GenericFunctionRepository;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.services.ServiceContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/** What an evaluation runs with: the session of its user and the functions it can call. */
public class AppianScriptContext {
  private final GenericFunctionRepository functionRepository;
  private final Session session;
  private final ExpressionEnvironment expressionEnvironment = new ExpressionEnvironment(null);
  private final Map<String, Value> literalObjectReferenceValues = new HashMap<>();
  private final Map<String, Object> cachedObjects = new HashMap<>();

  public AppianScriptContext(GenericFunctionRepository functionRepository, Session session) {
    this.functionRepository = functionRepository;
    this.session = session;
  }

  public GenericFunctionRepository getFunctionRepository() {
    return functionRepository;
  }

  public Session getSession() {
    return session;
  }

  public Locale getLocale() {
    return session.getLocale();
  }

  public String getEffectiveUsername() {
    return session.getUsername();
  }

  public ExpressionEnvironment getExpressionEnvironment() {
    return expressionEnvironment;
  }

  /** The value of the literal object reference kept under the key, loaded the first time it is asked for. */
  public Value getCachedLiteralObjectReference(LiteralObjectReference reference, String key, Supplier<Value> loader) {
    Value value = literalObjectReferenceValues.get(key);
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
    return new ServiceContext(session.getUsername(), session.getLocale(), session.getTimeZone());
  }
}
