/*
 * Expression function that takes one process model uuid and returns that model's bulk-action
 * control signals as a list of maps. eval builds a bulk ControlDomain for the uuid, asks the
 * injected ControlSignalManager for its signals and unwraps each signal's value into a dictionary.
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
import com.torneno.expr.server.environment.epex.control.ControlDomain;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;

import java.util.Set;

public class GetBulkActionSignalsFunction extends Function {
    private final static String FN_NAME = "get_bulk_action_signals";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final String[] KEYWORDS = {"processModelUuid"};

    private final ControlSignalManager controlSignalManager;

    public GetBulkActionSignalsFunction(final ControlSignalManager controlSignalManager) {
        this.controlSignalManager = controlSignalManager;
    }

    /**
     * Keywords are supplied by overriding this method, not by calling setKeywords.
     */
    public String[] getKeywords() {
        return KEYWORDS;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) throws ScriptException {
        // Exactly one argument is accepted.
        check(value, KEYWORDS.length, KEYWORDS.length);

        // The argument's runtime value is turned into text with toString, so a non-text argument
        // is not rejected here.
        String pmUuid = value[0].getRuntimeValue().toString();
        ControlDomain domain = ControlDomain.forBulk(pmUuid, null);
        final Set<ControlSignal> signals = controlSignalManager.getBulkSignals(domain);
        // Each signal's value must hold an ImmutableDictionary, or the cast throws
        // ClassCastException. The result follows the Set's iteration order, which this code does
        // not fix.
        final ImmutableDictionary[] signalsMapList = signals.stream().map(controlSignal -> (ImmutableDictionary) controlSignal.asValue().getValue()).toArray(ImmutableDictionary[]::new);
        return Type.LIST_OF_MAP.valueOf(signalsMapList);
    }
}
