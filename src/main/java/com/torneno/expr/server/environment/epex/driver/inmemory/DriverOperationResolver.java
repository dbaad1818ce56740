/*
 * Contract for resolving a batch of cached driver operations that still need driver access, passed
 * in key insertion order.
 */
package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

import java.util.LinkedHashMap;

public interface DriverOperationResolver {

  void resolve(LinkedHashMap<DataProtocolKey, DriverOperation> needsDriverAccess);
}
