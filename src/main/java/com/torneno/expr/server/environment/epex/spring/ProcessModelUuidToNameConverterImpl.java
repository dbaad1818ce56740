/*
 * Maps process model UUIDs to display names in two service calls. The UUIDs are first turned into
 * model IDs while running as admin, and descriptors are then fetched for those IDs. Each non-null
 * descriptor's name is resolved in the caller's locale, then the site's primary locale, then the
 * "???" placeholder. Null descriptors are skipped, so their UUIDs are missing from the returned
 * map.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.process.common.util.EnabledLocales;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.process.ProcessModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProcessModelUuidToNameConverterImpl implements ProcessModelUuidToNameConverter {
  private final ExtendedProcessDesignService extendedDesignService;
  /**
   * Returned when a model has no usable name in either locale.
   */
  private static final String UNKNOWN_PROCESS_MODEL_NAME = "???";

  public ProcessModelUuidToNameConverterImpl(ExtendedProcessDesignService extendedDesignService) {
    this.extendedDesignService = extendedDesignService;
  }

  @Override
  public Map<String, String> getModelUuidToNameMap(String[] processModelUuids, AppianScriptContext context)
      throws AppianException {
    // get the process model IDs by their Descriptor's UUIDs, running as admin.
    Long[] processModelIds = (Long[]) SpringSecurityContextHelper.runAsAdminWithAppianException(() ->
        extendedDesignService.getProcessModelIdsByUuids(processModelUuids)
    );

    // fetch the process models using the IDs
    ProcessModel.Descriptor[] models =
        (ProcessModel.Descriptor[]) extendedDesignService.getProcessModelDescriptors(processModelIds).getResults();
    // Keys come from each descriptor's own UUID, not from the input array, so a repeated UUID
    // yields a single entry.
    Map<String, String> uuidToName = new HashMap<>();
    for (ProcessModel.Descriptor model : models) {
      if (model != null) {
        // get localized model name
        Locale userLocale = context.getLocale();
        Locale primaryLocale = EnabledLocales.getSiteLocaleSettings().getPrimaryLocale();
        String modelName = getLocalizedModelName(model, userLocale, primaryLocale);

        // map to name
        uuidToName.put(model.getUuid(), modelName);
      }
    }

    return uuidToName;
  }

  /**
   * Example: a name with an empty user-locale entry and "Orders" in the primary locale returns
   * "Orders"; with neither set it returns "???".
   */
  private static String getLocalizedModelName(ProcessModel.Descriptor model, Locale userLocale, Locale primaryLocale) {
    LocaleString modelName = model.getName();
    String modelNameUserLocale = modelName.get(userLocale);
    // An empty string counts as missing, so the lookup moves on to the next locale.
    if (modelNameUserLocale != null && !modelNameUserLocale.isEmpty()) {
      return modelNameUserLocale;
    }

    String modelNamePrimaryLocale = modelName.get(primaryLocale);
    if (modelNamePrimaryLocale != null && !modelNamePrimaryLocale.isEmpty()) {
      return modelNamePrimaryLocale;
    }

    // fallback
    return UNKNOWN_PROCESS_MODEL_NAME;
  }
}
