/*
 * Supplies translation data to references: translated text per locale, the current user's locale,
 * the owning translation set of a string, whether a string exists, and variable lookups by
 * variable UUIDs or by string UUID.
 */
package com.torneno.expr.lor.supplier;

import com.torneno.core.expr.AppianScriptContext;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface TranslationStringDataSupplier {
  /**
   * A shared locale constant that every implementation and caller can reach.
   */
  Locale SPANISH_MEXICO = Locale.forLanguageTag("es-MX");

  String getTranslatedTextByUuidAndLocale(String stringUUID, Locale locale);
  Locale getCurrentUserLocale(AppianScriptContext appianScriptContext);
  String getTranslationSetNameByStringUuid(String stringUUID);
  String getTranslationSetUuidByStringUuid(String stringUUID);
  boolean checkIfTranslationStringExists(String stringUUID);
  Map<String, TranslationStringVariableData> getTranslationVariableDataByVariableUuid(Set<String> variableUuids);
  Map<String, String> getTranslationVariableUuidAndNameMapByStringUuid(String uuid);
}
