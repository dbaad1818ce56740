/*
 * Expression function that returns a map with two integer storage-time settings, completedProcess
 * and erroredProcess. Both are read from the injected EPExConfiguration each time it is evaluated.
 * No argument count is checked, and the arguments are never used.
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

public class GetEPExStorageDaysFromConfig extends Function {
    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "getEPExStorageDaysFromConfig";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final String STORAGE_DAYS_COMPLETED_PROCESS_KEY = "completedProcess";
    private static final String STORAGE_DAYS_ERRORED_PROCESS_KEY = "erroredProcess";
    /**
     * As a transient field, the configuration is left out when this function object is serialized.
     */
    private final transient EPExConfiguration epexConfiguration;

    public GetEPExStorageDaysFromConfig(final EPExConfiguration epexConfiguration) {
        this.epexConfiguration = epexConfiguration;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext appianScriptContext) throws ScriptException {
        // ImmutableDictionary.of takes alternating keys and values, so each key is followed by its
        // integer-wrapped setting.
        final ImmutableDictionary storageDaysDict = ImmutableDictionary.of(STORAGE_DAYS_COMPLETED_PROCESS_KEY,
            Type.INTEGER.valueOf(epexConfiguration.getCompletedProcessStorageTime()),
            STORAGE_DAYS_ERRORED_PROCESS_KEY,
            Type.INTEGER.valueOf(epexConfiguration.getErroredProcessStorageTime()));

        // The dictionary is wrapped as a single map value, not a list.
        return Type.MAP.valueOf(storageDaysDict);
    }
}
