package com.torneno.core.expr.discovery;

import com.torneno.core.expr.portable.Type;

/** Collects what an expression uses, as its trees discover it without evaluating. */
public interface DiscoveryBindings {
  /** The expression uses the design object of the type and uuid, at the line. */
  void useLiteralUuid(Type<?> type, String uuid, int line);
}
