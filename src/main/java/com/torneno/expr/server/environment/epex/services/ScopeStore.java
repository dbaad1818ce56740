package com.torneno.expr.server.environment.epex.services;

import com.torneno.core.expr.Domain;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.frame.ActorFrame;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Makes the bindings of actors and processes. */
public interface ScopeStore {
  /** The bindings of the actor whose frames (and those whose data it sees) the stack holds. */
  EPExBindings newBindings(DriverAccess driverAccess, Locale locale, ActorFrameStack actorFrameStack, Domain defaultDomain);

  /** The bindings of the actor of the first data frame, seeing the data of the others. */
  EPExBindings newBindings(DriverAccess driverAccess, Locale locale, List<ActorFrame> dataFrameScopes, Domain defaultDomain);

  /** The bindings of the process of the model's version, in the locale, its names in the default domain given. */
  EPExBindings newBindingsViaProcessAndModelInfo(String processUuid, String modelUuid, String modelVersion, Locale locale,
      Domain defaultDomain, Optional<DriverAccess> driverAccess);

  /** The bindings of the process of the model, in the locale, its names in the default domain given. */
  EPExBindings newBindingsViaProcessAndModelInfo(String processUuid, String modelUuid, Locale locale, Domain defaultDomain,
      Optional<DriverAccess> driverAccess);

  /** The bindings of the process, its model (and version) read from what the process keeps. */
  EPExBindings newBindingsViaProcessUuid(String processUuid, Locale locale, Domain defaultDomain,
      Optional<DriverAccess> driverAccess);
}
