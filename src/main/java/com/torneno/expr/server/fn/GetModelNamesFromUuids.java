/*
 * Implements an expression function that maps process model UUIDs to display names. Model ids are
 * resolved from the UUIDs with admin rights; descriptors are then loaded and each name is chosen
 * from the caller's locale, then the site's primary locale, then a fixed placeholder. Any failure
 * along the way is reported as an insufficient-privileges error.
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
import com.torneno.process.common.util.EnabledLocales;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.process.ProcessModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GetModelNamesFromUuids extends Function {
  private static final long serialVersionUID = 1L;

  private static final String FN_NAME = "getModelNamesFromUuids";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final transient ExtendedProcessDesignService extendedDesignService;
  private static final String UNKNOWN_PROCESS_MODEL_NAME = "???";

  public GetModelNamesFromUuids(ExtendedProcessDesignService extendedProcessDesignService) {
    this.extendedDesignService = extendedProcessDesignService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);

    // A null argument or anything other than a list of text gives a null result instead of an
    // error.
    if (value[0].isNull() || !(value[0].getValue() instanceof String[])) {
      return Value.getNull();
    }
    String[] modelUuidsArr = (String[]) value[0].getValue();

    Map<String, Value> modelUuidToNameMap;
    try {
      modelUuidToNameMap = getModelUuidToNameMap(modelUuidsArr, context);
    } catch (Exception e) {
      // Every exception from the lookup, whatever its cause, is reported as insufficient
      // privileges with the placeholder argument "N/A".
      throw new AppianRuntimeException(ErrorCode.PROCESS_MODEL_INSUFFICIENT_PRIVILEGES, new Object[] {"N/A"});
    }

    return Type.MAP.valueOf(ImmutableDictionary.of(modelUuidToNameMap));
  }

  private Map<String, Value> getModelUuidToNameMap(String[] processModelUuids, AppianScriptContext context) throws AppianException {
    // Only the UUID-to-id lookup runs as admin; the descriptor fetch below runs outside this
    // wrapper, under the caller's own context.
    Long[] processModelIds = SpringSecurityContextHelper.runAsAdminWithAppianException(() ->
            extendedDesignService.getProcessModelIdsByUuids(processModelUuids));
    Locale userLocale = context.getLocale();
    Locale primaryLocale = EnabledLocales.getSiteLocaleSettings().getPrimaryLocale();
    ProcessModel.Descriptor[] models = (ProcessModel.Descriptor[]) extendedDesignService.getProcessModelDescriptors(processModelIds).getResults();

    Map<String, Value> uuidToName = new HashMap<>();
    for (ProcessModel.Descriptor model : models) {
      // Null descriptors are skipped, so UUIDs without a loaded descriptor are simply missing from
      // the result map.
      if (model != null) {
        String modelName = getLocalizedModelName(model, userLocale, primaryLocale);
        uuidToName.put(model.getUuid(), Type.STRING.valueOf(modelName));
      }
    }
    return uuidToName;
  }

  /**
   * An empty string counts as missing for both locales; when neither locale has a name,
   * UNKNOWN_PROCESS_MODEL_NAME is returned.
   */
  private static String getLocalizedModelName(ProcessModel.Descriptor model, Locale userLocale, Locale primaryLocale) {
    LocaleString modelName = model.getName();
    String modelNameUserLocale = modelName.get(userLocale);
    if (modelNameUserLocale != null && !modelNameUserLocale.isEmpty()) {
      return modelNameUserLocale;
    }
    String modelNamePrimaryLocale = modelName.get(primaryLocale);
    if (modelNamePrimaryLocale != null && !modelNamePrimaryLocale.isEmpty()) {
      return modelNamePrimaryLocale;
    }
    else {
      return UNKNOWN_PROCESS_MODEL_NAME;
    }
  }
}
