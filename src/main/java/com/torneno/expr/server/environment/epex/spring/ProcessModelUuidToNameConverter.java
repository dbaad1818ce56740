package com.torneno.expr.server.environment.epex.spring;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.Map;

/**
 * Marked functional so a lambda or method reference can supply the single lookup.
 */
@FunctionalInterface
public interface ProcessModelUuidToNameConverter {
  /**
   * Get process model UUID to name mapping
   * @param processModelUuids, a string array of process model uuids
   * @param context, AppianScriptContext
   * @return a HashMap which maps process model uuid to name
   * @throws AppianException
   */
  Map<String, String> getModelUuidToNameMap(String[] processModelUuids, AppianScriptContext context)
      throws AppianException;
}
