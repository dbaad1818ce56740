package com.torneno.core.expr;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.GenericFunctionRepository;
import com.torneno.services.ServiceContext;

/**
 * Builds the context of an evaluation that sees bindings, such as an actor's statements; its functions
 * are those of the default repository, which the program's start sets.
 */
public final class AppianScriptContextBuilder {
  private static volatile GenericFunctionRepository defaultFunctionRepository = new GenericFunctionRepository();

  private AppianBindings bindings;
  private Domain domain;
  private ServiceContext serviceContext;
  private boolean epexEnabled;
  private String actorInvocationSuffix;

  private AppianScriptContextBuilder() {}

  public static AppianScriptContextBuilder init() {
    return new AppianScriptContextBuilder();
  }

  /** The functions that the contexts built from now on call. */
  public static void setDefaultFunctionRepository(GenericFunctionRepository functionRepository) {
    defaultFunctionRepository = functionRepository;
  }

  public AppianScriptContextBuilder bindings(AppianBindings bindings) {
    this.bindings = bindings;
    return this;
  }

  public AppianScriptContextBuilder domain(Domain domain) {
    this.domain = domain;
    return this;
  }

  public AppianScriptContextBuilder serviceContext(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
    return this;
  }

  public AppianScriptContextBuilder enableEPEx() {
    this.epexEnabled = true;
    return this;
  }

  public AppianScriptContextBuilder actorInvocationSuffix(String suffix) {
    this.actorInvocationSuffix = suffix;
    return this;
  }

  /** The name the evaluation is bound under (kept for its log messages only). */
  public AppianScriptContextBuilder name(String name) {
    return this;
  }

  public AppianScriptContext build() {
    Session session = serviceContext == null ? DefaultSession.getDefaultSession()
        : new DefaultSession(serviceContext.getName(), serviceContext.getLocale(), serviceContext.getTimeZone());
    return new AppianScriptContext(defaultFunctionRepository, session, bindings, domain, serviceContext, epexEnabled,
        actorInvocationSuffix);
  }
}
