package com.torneno.expr.server.environment.epex.services;

import com.torneno.core.expr.Domain;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;

import java.util.Locale;
import java.util.Optional;

/** Makes the bindings of processes. */
public interface ScopeStore {
  /** The bindings of the process of the model, in the locale, its names in the default domain given. */
  EPExBindings newBindingsViaProcessAndModelInfo(String processUuid, String modelUuid, Locale locale, Domain defaultDomain,
      Optional<DriverAccess> driverAccess);
}
