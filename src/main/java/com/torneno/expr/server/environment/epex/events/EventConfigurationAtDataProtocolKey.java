package com.torneno.expr.server.environment.epex.events;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

/** An event configuration registered (stored) under a key of its process's data. */
public interface EventConfigurationAtDataProtocolKey extends EventConfiguration {
  /**
   * The key under which its stored form was inserted or updated.
   */
  DataProtocolKey getDataProtocolKey();
}
