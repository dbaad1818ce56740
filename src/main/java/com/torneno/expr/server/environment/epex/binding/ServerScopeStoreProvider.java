/*
 * Hands out one ServerScopeStore, built on first use, whose driver access comes from the given
 * factory.
 */
package com.torneno.expr.server.environment.epex.binding;

import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.services.ScopeStore;
import com.torneno.expr.server.environment.epex.services.ScopeStoreProvider;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Objects;

public final class ServerScopeStoreProvider implements ScopeStoreProvider {
  private final Supplier<ScopeStore> scopeStoreSupplier;

  public ServerScopeStoreProvider(final DriverAccessFactory driverAccessFactory, final EPExDataTypeEvolutionHandler dataTypeEvolutionHandler) {
    Objects.requireNonNull(driverAccessFactory);
    // Suppliers.memoize puts off building the store, and the call to driverAccessFactory.create,
    // until the first getScopeStore call; Guava's memoizing supplier builds it once, even under
    // concurrent calls, and returns that same instance every time after.
    this.scopeStoreSupplier = Suppliers.memoize(() -> new ServerScopeStore(driverAccessFactory.create(true, true), dataTypeEvolutionHandler));
  }

  public ScopeStore getScopeStore() {
    return scopeStoreSupplier.get();
  }
}
