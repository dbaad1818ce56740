/*
 * Takes one process uuid, reads every PM-domain key/value pair for it through a query-service
 * Driver, and returns a three-entry map of model uuid, model name and model version. Each lookup
 * key is a static base scoped to the requested uuid. The name is localized to the caller's locale
 * before the map is built. Any failure in the driver query is logged and replaced by an
 * AutoscaledProcessMonitoringException.
 */
package com.torneno.expr.server.fn;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.binding.PropertyVariable;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessMonitoringException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Returns the following details for Autoscaled Process Models:
 * PM uuid, PM name, and PM version
 */
public class GetAutoscaleProcessModelProperties extends Function {

    private static final Logger LOG = Logger.getLogger(GetAutoscaleProcessModelProperties.class);
    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "get_autoscale_process_model_properties";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    //Input parameters keywords
    private static final String PROCESS_UUID = "processUuid";
    /**
     * The single keyword fixes the arity: eval requires exactly this many arguments.
     */
    private static final String[] FUNCTION_KEYWORDS = new String[] {PROCESS_UUID};

    /**
     * Order must match resultMapValues in eval, because ImmutableDictionary pairs keys with values
     * by position.
     */
    private static final String[] RESULT_MAP_KEYS = new String[] {
        PropertyVariable.PM_UUID.getId().getKey(),
        PropertyVariable.PM_NAME.getId().getKey(),
        PropertyVariable.PM_VERSION.getId().getKey()
    };

    /**
     * Unscoped bases; eval scopes each with the requested process uuid to form the key it looks up
     * in the returned pairs.
     */
    private static final DataProtocolKey PM_UUID_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PM_UUID.getId());
    private static final DataProtocolKey PM_NAME_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PM_NAME.getId());
    private static final DataProtocolKey PM_VERSION_BASE = DataProtocolKey.empty().setBase(PropertyVariable.PM_VERSION.getId());

    /**
     * Transient, so it is left out of Java serialization of the function; it is supplied only
     * through the constructor.
     */
    private final transient DriverFactory driverFactory;

    public GetAutoscaleProcessModelProperties(DriverFactory driverFactory) {
        this.driverFactory = driverFactory;
    }

    @Override
    public String[] getKeywords(){
        return FUNCTION_KEYWORDS;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Minimum and maximum are both the keyword count, so exactly one argument is accepted.
        check(value, FUNCTION_KEYWORDS.length, FUNCTION_KEYWORDS.length);

        // The argument must hold a String; any other payload fails this cast with a
        // ClassCastException.
        String processUuid = (String) value[0].getValue();

        DriverConfig driverConfig = DriverConfig.forQueryService();
        Driver driver = driverFactory.getDriver(driverConfig);

        Map<DataProtocolKey, Variant> processModelProperties = queryProcessWithErrorHandling(processUuid, driver);

        // If a key is absent from the returned pairs, Map.get gives null and that entry of the
        // result is null.
        Value processModelUuid = (Value) processModelProperties.get(PM_UUID_BASE.setScope(processUuid));
        Value processModelName = (Value) processModelProperties.get(PM_NAME_BASE.setScope(processUuid));
        Value processModelVersion = (Value) processModelProperties.get(PM_VERSION_BASE.setScope(processUuid));

        // localize processModelName
        Value localizedModelName = EPExBindingsUtil.localize(context.getLocale(), processModelName);

        // Positions follow RESULT_MAP_KEYS: uuid, localized name, version.
        Value[] resultMapValues = new Value[] {processModelUuid, localizedModelName, processModelVersion};
        return Type.MAP.valueOf(new ImmutableDictionary(RESULT_MAP_KEYS, resultMapValues));
    }

    private Map<DataProtocolKey, Variant> queryProcessWithErrorHandling(String processUuid, Driver driver) {
        try {
            // Only the PM domain is requested, so the map holds model-level properties and not
            // instance properties.
            return driver.getKeyValuePairs(processUuid, new Domain[]{Domain.PM});
        } catch (Exception e) {
            // The full cause is logged here because the exception thrown next is created without
            // it.
            LOG.error(e.getMessage(), e);
            throw AutoscaledProcessMonitoringException.createGenericDynamoDbExpressionException();
        }
    }
}
