/*
 * Implements a script function that takes one process UUID and returns that process's recorded
 * errors as a list of maps. It asks the driver factory for a query-service driver and reads every
 * key/value pair stored for the UUID under the EP domain. Any failure of that read is logged and
 * rethrown as a generic monitoring exception. Each stored value is treated as a dictionary, and
 * its node instance name is localized to the caller's locale before the dictionaries are returned.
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
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.driverprotocol.QueryService;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessMonitoringException;

import java.util.Map;

import org.apache.log4j.Logger;

public class GetElasticProcessErrorsFromDplFunction extends Function {

  private static final Logger LOG = Logger.getLogger(GetElasticProcessErrorsFromDplFunction.class);

  private static final String FN_NAME = "get_elastic_process_errors_from_dpl";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final long serialVersionUID = 1L;
  private static final String[] KEYWORDS = new String[] {"processUuid"};
  private static final String NODE_NAME_KEY = "nodeInstanceName";

  private final transient DriverFactory driverFactory;

  public GetElasticProcessErrorsFromDplFunction(DriverFactory driverFactory) {
    this.driverFactory = driverFactory;
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Minimum and maximum are both the keyword count, so the call must pass exactly one argument.
    check(value, KEYWORDS.length, KEYWORDS.length);
    // The argument is turned into a string with toString, with no type cast.
    String processUuid = value[0].getRuntimeValue().toString();
    DriverConfig driverConfig = DriverConfig.forQueryService();
    QueryService queryService = driverFactory.getDriver(driverConfig);
    Map<DataProtocolKey, Variant> processErrors;
    try {
      // Only the EP domain is requested, and the map's keys are not used; only its values become
      // results.
      processErrors = queryService.getKeyValuePairs(processUuid, new Domain[]{Domain.EP});
    } catch (Exception e) {
      // Every exception, including runtime ones, is logged with its stack trace here, and the
      // caller sees only the generic exception thrown next.
      LOG.error(e.getMessage(), e);
      throw AutoscaledProcessMonitoringException.createGenericDynamoDbExpressionException();
    }

    ImmutableDictionary[] errorsDictionaryArray = processErrors.values().stream().map(entry -> {
      // Each variant is expected to hold an ImmutableDictionary; this cast sits outside the try
      // block, so a different payload is not turned into the generic exception.
      ImmutableDictionary dictionary = (ImmutableDictionary) entry.getValue();
      // set yields a dictionary whose node name is replaced by its localized form; all other
      // entries are carried over unchanged.
      return dictionary.set(
        NODE_NAME_KEY,
        EPExBindingsUtil.localize(context.getLocale(), dictionary.get(NODE_NAME_KEY)));
    }).toArray(ImmutableDictionary[]::new);

    // An empty query result produces an empty list rather than null.
    return Type.LIST_OF_MAP.valueOf(errorsDictionaryArray);

  }
}
