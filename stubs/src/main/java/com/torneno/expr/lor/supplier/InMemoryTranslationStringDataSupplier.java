// Stand-in for the content engine's translation sets: see the class comment and README, "Stand-ins".
package com.torneno.expr.lor.supplier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.core.expr.AppianScriptContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.Resource;

/**
 * Stand-in for the content engine's translation sets, the server that holds the translation-set
 * design objects. It keeps in memory the translation sets (uuid, name), their strings (uuid, text
 * per locale) and the strings' variables (uuid, name) that a JSON data file holds:
 * {@code {"translationSets": [{"uuid", "name", "strings": [{"uuid", "translations": {"en-US": text},
 * "variables": [{"uuid", "name"}]}]}]}}. The current user's locale is the one it is given.
 */
public class InMemoryTranslationStringDataSupplier implements TranslationStringDataSupplier {
  private final Locale currentUserLocale;
  private final Map<String, String> setNames = new HashMap<>();
  private final Map<String, TranslationString> strings = new HashMap<>();
  private final Map<String, String> stringUuidsByVariableUuid = new HashMap<>();

  public InMemoryTranslationStringDataSupplier(Resource data, Locale currentUserLocale) throws IOException {
    this.currentUserLocale = currentUserLocale;
    JsonNode root;
    try (InputStream in = data.getInputStream()) {
      root = new ObjectMapper().readTree(in);
    }
    for (JsonNode set : root.path("translationSets")) {
      String setUuid = set.path("uuid").asText();
      setNames.put(setUuid, set.path("name").asText());
      for (JsonNode string : set.path("strings")) {
        TranslationString translationString = new TranslationString(setUuid);
        for (Map.Entry<String, JsonNode> text : string.path("translations").properties()) {
          translationString.texts.put(Locale.forLanguageTag(text.getKey()).toLanguageTag(), text.getValue().asText());
        }
        for (JsonNode variable : string.path("variables")) {
          translationString.variables.put(variable.path("uuid").asText(), variable.path("name").asText());
          stringUuidsByVariableUuid.put(variable.path("uuid").asText(), string.path("uuid").asText());
        }
        strings.put(string.path("uuid").asText(), translationString);
      }
    }
  }

  /** The string's text in the locale, else in another locale of its language; null when it has none. */
  @Override
  public String getTranslatedTextByUuidAndLocale(String stringUUID, Locale locale) {
    TranslationString string = strings.get(stringUUID);
    if (string == null) {
      return null;
    }
    String text = string.texts.get(locale.toLanguageTag());
    if (text == null) {
      for (Map.Entry<String, String> other : string.texts.entrySet()) {
        if (Locale.forLanguageTag(other.getKey()).getLanguage().equals(locale.getLanguage())) {
          return other.getValue();
        }
      }
    }
    return text;
  }

  @Override
  public Locale getCurrentUserLocale(AppianScriptContext appianScriptContext) {
    return currentUserLocale;
  }

  @Override
  public String getTranslationSetNameByStringUuid(String stringUUID) {
    TranslationString string = strings.get(stringUUID);
    return string == null ? null : setNames.get(string.setUuid);
  }

  @Override
  public String getTranslationSetUuidByStringUuid(String stringUUID) {
    TranslationString string = strings.get(stringUUID);
    return string == null ? null : string.setUuid;
  }

  @Override
  public boolean checkIfTranslationStringExists(String stringUUID) {
    return strings.containsKey(stringUUID);
  }

  /** The data of each of the variables that exists, by its uuid. */
  @Override
  public Map<String, TranslationStringVariableData> getTranslationVariableDataByVariableUuid(Set<String> variableUuids) {
    Map<String, TranslationStringVariableData> data = new HashMap<>();
    for (String variableUuid : variableUuids) {
      String stringUuid = stringUuidsByVariableUuid.get(variableUuid);
      if (stringUuid != null) {
        TranslationString string = strings.get(stringUuid);
        data.put(variableUuid, new TranslationStringVariableData(
            stringUuid, string.variables.get(variableUuid), setNames.get(string.setUuid), string.setUuid));
      }
    }
    return data;
  }

  /** The names of the string's variables by their uuids; none for a string that does not exist. */
  @Override
  public Map<String, String> getTranslationVariableUuidAndNameMapByStringUuid(String uuid) {
    TranslationString string = strings.get(uuid);
    return string == null ? new HashMap<>() : new LinkedHashMap<>(string.variables);
  }

  private static class TranslationString {
    private final String setUuid;
    private final Map<String, String> texts = new LinkedHashMap<>();
    private final Map<String, String> variables = new LinkedHashMap<>();

    TranslationString(String setUuid) {
      this.setUuid = setUuid;
    }
  }
}
