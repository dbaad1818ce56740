/*
 * Implements a script function that returns the current values of an elastic process's variables
 * as a list of maps. It queries all key/value pairs under the PV domain for the given process
 * UUID; any failure is logged and replaced by a generic monitoring exception. The requested
 * variable names are used only to restore their original capitalization in the results. Each value
 * has user UUIDs transformed to usernames and is then localized. It is reported with its name, a
 * list flag, its type id and the value itself.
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
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.binding.UserUuidTransformationHelper;
import com.torneno.expr.server.environment.epex.driverprotocol.QueryService;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessMonitoringException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class GetElasticProcessVariablesFunction extends Function {
    private static final Logger LOG = Logger.getLogger(GetElasticProcessVariablesFunction.class);
    private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "get_elastic_process_variables";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * These keys are paired by position with the array built in eval, so their order must match.
   */
  private static final String[] RESULT_KEYS = new String[] {"name", "multiple", "typeId", "value"};
  private static final String[] KEYWORDS = new String[] {"processUuid", "variableNames"};

  /**
   * Transient fields are excluded from Java serialization of the function object.
   */
  private final transient UserUuidTransformationHelper userUuidTransformationHelper;
  private final transient DriverFactory driverFactory;

  public GetElasticProcessVariablesFunction(UserUuidTransformationHelper userUuidTransformationHelper, DriverFactory driverFactory) {
    this.userUuidTransformationHelper = userUuidTransformationHelper;
    this.driverFactory = driverFactory;
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly two arguments are required.
    check(value, KEYWORDS.length, KEYWORDS.length);
    Session session = context.getSession();
    String processUuid = (String) Type.STRING.castStorage(value[0], session);
    String[] variableNames = (String[]) Type.LIST_OF_STRING.castStorage(value[1], session);
    // Collectors.toMap throws IllegalStateException on duplicate keys, so two requested names that
    // differ only in case, such as "Amount" and "amount", make the call fail.
    Map<String, String> lowercaseNameToVariableNameMap = Arrays.stream(variableNames)
            .collect(Collectors.toMap(String::toLowerCase, variableName -> variableName));
    // The query does not filter by the requested names; it returns every PV entry stored for the
    // process.
    Map<DataProtocolKey, Variant> runtimeValues = queryWithErrorHandling(processUuid);
    List<ImmutableDictionary> dictionaries = new ArrayList<>();
    for (Map.Entry<DataProtocolKey, Variant> entry : runtimeValues.entrySet()) {
        DataProtocolKey pvDataProtocolKey = entry.getKey();
        // The key of the data protocol id is treated as the lowercase form of the variable name.
        String pvNameLowercase = pvDataProtocolKey.getId().getKey();
        // For example, with "CustomerName" requested and "customername" stored, the result name is
        // "CustomerName". A stored variable that was not requested keeps its stored name.
        String pvName = lowercaseNameToVariableNameMap.getOrDefault(pvNameLowercase, pvNameLowercase);
        Value pvNameVal = Type.STRING.valueOf(pvName);
        // The user UUID transformation runs before localization, so localization sees usernames
        // rather than UUIDs.
        Value pvValue = EPExBindingsUtil.localize(context.getLocale(),userUuidTransformationHelper.transformValueToUsername((Value) entry.getValue()));
        // The type id is read from the transformed value, so it reflects the value's type after
        // the username transformation.
        Value pvTypeId = Type.DATATYPE.valueOf(pvValue.getType().getTypeId());
        Value pvMultiple = pvValue.getType().isListType() ? Value.TRUE : Value.FALSE;
        Value<?>[] resultValues = new Value[] {pvNameVal, pvMultiple, pvTypeId, pvValue};
        dictionaries.add(new ImmutableDictionary(RESULT_KEYS,resultValues));
    }
    return Type.LIST_OF_MAP.valueOf(dictionaries.toArray(new ImmutableDictionary[0]));
  }

  /**
   * Obtains a query-service driver per call and wraps every exception in the generic monitoring
   * exception after logging it with its stack trace.
   */
  private Map<DataProtocolKey, Variant> queryWithErrorHandling(String processUuid) {
    DriverConfig driverConfig = DriverConfig.forQueryService();
    QueryService queryService = driverFactory.getDriver(driverConfig);
    try {
        return queryService.getKeyValuePairs(processUuid, new Domain[]{Domain.PV});
    } catch (Exception e) {
        LOG.error(e.getMessage(), e);
        throw AutoscaledProcessMonitoringException.createGenericDynamoDbExpressionException();
    }
  }
}
