/*
 * Creates a new EPExBindingsImpl on each call, and every instance shares the store's data-type
 * evolution handler. The overloads differ in how the bindings find their scope: an actor frame
 * stack, a list of actor frames, runtime UUID scopes, or a process runtime UUID with an optional
 * model UUID and version. The frame-based overloads take their driver access from the caller. The
 * UUID-based ones use the in-memory cache when it is present and otherwise fall back to the driver
 * access held by the store.
 */
package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.Domain;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.frame.ActorFrame;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.services.ScopeStore;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class ServerScopeStore implements ScopeStore {
  /**
   * Default data access for the UUID-based factory methods; getDriverAccess also exposes it.
   */
  private final DriverAccess driverAccess;
  private final EPExDataTypeEvolutionHandler dataTypeEvolutionHandler;

  public ServerScopeStore(final DriverAccess driverAccess,
      final EPExDataTypeEvolutionHandler dataTypeEvolutionHandler) {
    this.driverAccess = driverAccess;
    this.dataTypeEvolutionHandler = dataTypeEvolutionHandler;
  }

  /**
   * Uses the driverAccess argument rather than the store's field, so the caller decides which data
   * source these frame-stack bindings read.
   */
  @Override
  public EPExBindings newBindings(final DriverAccess driverAccess, final Locale locale, final ActorFrameStack actorFrameStack, final Domain defaultDomain) {
    return new EPExBindingsImpl(driverAccess, dataTypeEvolutionHandler, locale, actorFrameStack, defaultDomain);
  }

  @Override
  public EPExBindingsImpl newBindings(final DriverAccess driverAccess, final Locale locale, final List<ActorFrame> dataFrameScopes, final Domain defaultDomain) {
    return new EPExBindingsImpl(driverAccess, dataTypeEvolutionHandler, locale, dataFrameScopes, defaultDomain);
  }

  public EPExBindings newBindingsViaRuntimeUuid(final List<String> runtimeUuidScopes, final Locale locale, final Domain defaultDomain, final Optional<DriverAccess> inMemoryCache) {
    // An empty Optional selects the store's own driver access; a present one takes its place for
    // these bindings only, and the other UUID-based overloads below follow the same rule.
    return new EPExBindingsImpl((inMemoryCache.isPresent() ? inMemoryCache.get() : driverAccess), dataTypeEvolutionHandler, locale, defaultDomain, runtimeUuidScopes);
  }

  @Override
  public EPExBindings newBindingsViaProcessAndModelInfo(final String processRuntimeUuid, final String modelUuid, final String modelVersion, final Locale locale, final Domain defaultDomain, final Optional<DriverAccess> inMemoryCache) {
    return new EPExBindingsImpl((inMemoryCache.isPresent() ? inMemoryCache.get() : driverAccess), dataTypeEvolutionHandler, locale, defaultDomain, processRuntimeUuid, modelUuid, modelVersion);
  }

  @Override
  public EPExBindings newBindingsViaProcessAndModelInfo(final String processRuntimeUuid, final String modelUuid, final Locale locale, final Domain defaultDomain, final Optional<DriverAccess> inMemoryCache) {
    return new EPExBindingsImpl((inMemoryCache.isPresent() ? inMemoryCache.get() : driverAccess), dataTypeEvolutionHandler, locale, defaultDomain, processRuntimeUuid, modelUuid);
  }

  @Override
  public EPExBindings newBindingsViaProcessUuid(final String processRuntimeUuid, final Locale locale, final Domain defaultDomain, final Optional<DriverAccess> inMemoryCache) {
    return new EPExBindingsImpl((inMemoryCache.isPresent() ? inMemoryCache.get() : driverAccess), dataTypeEvolutionHandler, locale, defaultDomain, processRuntimeUuid);
  }

  public DriverAccess getDriverAccess() {
    return driverAccess;
  }
}
