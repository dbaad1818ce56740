package com.torneno.core.expr;

import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.GenericFunctionRepository;
import com.torneno.services.ServiceContext;

import java.util.Locale;

/** What an evaluation runs with: the session of its user and the functions it can call. */
public class AppianScriptContext {
  private final GenericFunctionRepository functionRepository;
  private final Session session;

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

  /** The service context of the evaluating user, as the product's services take it. */
  public ServiceContext getServiceContext() {
    return new ServiceContext(session.getUsername());
  }
}
