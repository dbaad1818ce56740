/*
 * Expression function that ignores its arguments and returns a map with a single boolean entry
 * saying whether process history is enabled. The flag is read from the injected EPExConfiguration
 * on each call, so a change in configuration shows on the next evaluation.
 */
package com.torneno.expr.server.fn;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.EPExConfiguration;

import java.util.HashMap;
import java.util.Map;

public class GetEPExProcessHistoryConfigurationMap extends Function {
    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "getEPExProcessHistoryConfigurationMap";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final String IS_EPEX_PROCESS_HISTORY_ENABLED_KEY = "isEPExProcessHistoryEnabled";
    /**
     * As a transient field, the configuration is left out when this function object is serialized.
     */
    private final transient EPExConfiguration epexConfiguration;

    public GetEPExProcessHistoryConfigurationMap(final EPExConfiguration epexConfiguration) {
        this.epexConfiguration = epexConfiguration;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext appianScriptContext) throws ScriptException {
        // No argument count is checked, and the arguments are never read.
        Map<String, Value> configurationMap = new HashMap<>();
        // Check if the process history is enabled
        configurationMap.put(IS_EPEX_PROCESS_HISTORY_ENABLED_KEY, epexConfiguration.isProcessHistoryEnabled() ? Value.TRUE : Value.FALSE);
        // The mutable HashMap is wrapped into an ImmutableDictionary before it is returned as a
        // map value.
        return Type.MAP.valueOf(ImmutableDictionary.of(configurationMap));
    }
}
