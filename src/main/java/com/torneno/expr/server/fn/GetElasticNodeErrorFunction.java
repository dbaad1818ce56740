/*
 * Reads the stored error record of one node instance in an autoscaled process and returns it as a
 * map. eval takes a process uuid and a node instance uuid and builds a data-protocol key scoped to
 * EP_NODE_ERROR. It then reads that key through a query-service driver obtained from the injected
 * DriverFactory. Any failure during the read is logged and rethrown as a generic monitoring
 * exception.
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
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessMonitoringException;

import org.apache.log4j.Logger;

public class GetElasticNodeErrorFunction extends Function {
    private static final Logger LOG = Logger.getLogger(GetElasticNodeErrorFunction.class);

    private static final String FN_NAME = "get_elastic_node_error";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final long serialVersionUID = 1L;
    /**
     * The order matches eval: values[0] is the process uuid and values[1] the node instance uuid.
     */
    private static final String[] KEYWORDS = {"processUuid", "nodeInstanceUuid"};

    private final transient DriverFactory driverFactory;

    public GetElasticNodeErrorFunction(final DriverFactory driverFactory) {
        this.driverFactory = driverFactory;
    }

    @Override
    public String[] getKeywords() {
        return KEYWORDS;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) throws ScriptException {
        // Exactly two arguments are required.
        check(value, KEYWORDS.length, KEYWORDS.length);

        // Both arguments are turned into text with toString on their runtime values, so a non-text
        // argument is not rejected here.
        String processUuid = value[0].getRuntimeValue().toString();
        String nodeInstanceUuid = value[1].getRuntimeValue().toString();

        // A driver is requested from the factory on every call; no driver is kept between calls.
        final DriverConfig driverConfig = DriverConfig.forQueryService();
        final Driver driver = driverFactory.getDriver(driverConfig);

        DataProtocolKey dataProtocolKey = EPExBindingsUtil.generateDataProtocolKey(processUuid , nodeInstanceUuid, StaticScope.EP_NODE_ERROR);

        try {
            // When no record is found, null is passed to Type.MAP.valueOf instead of an error
            // being raised.
            ImmutableDictionary errorValue =  driver.select(dataProtocolKey, Type.MAP).openOrElse(null);
            return Type.MAP.valueOf(errorValue);
        } catch(Exception e) {
            LOG.error(e.getMessage(), e);
            throw AutoscaledProcessMonitoringException.createGenericDynamoDbExpressionException();
        }
    }

}
