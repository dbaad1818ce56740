package com.torneno.expr.server.environment.epex.services;

/** Provides the scope store of the server, made when it is first asked for. */
public interface ScopeStoreProvider {
  /**
   * ServerDeployment calls this on every getScopeStore, not once.
   */
  ScopeStore getScopeStore();
}
