package com.torneno.core.localization.functions;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslationVariablesExtractor {
  
  /**
   * Group 1 captures the text between braces, non-greedy, so "{a}{b}" yields "a" and "b". The
   * second alternative consumes \{ and \} so they are not read as variables, and group 1 is then
   * null. "{}" yields an empty name.
   */
  private static final String regex = "\\{(.*?)\\}|\\\\(\\{|\\}|\\{\\})";
  private static final Pattern variablePattern = Pattern.compile(regex);

  protected TranslationVariablesExtractor() {
    throw new UnsupportedOperationException();
  }

  public static Set<String> extractDynamicVariablesFromString(String translationText) {
    // Keeps first-seen order and drops repeated names. Null or blank text gives an empty set.
    Set<String> translationVariables = new LinkedHashSet<>();

    if (translationText != null && translationText.trim().length() > 0) {
      if (translationText.contains("\\\\")) {
        // If there is an escaped backslash in the string, we must replace those globally beforehand
        // Otherwise, all occurrences will be removed when handling the escaped brackets
        translationText = translationText.replaceAll("\\\\\\\\", "");
      }

      Matcher extractVariablesMatcher = variablePattern.matcher(translationText);
      while (extractVariablesMatcher.find()) {
        String variableName = extractVariablesMatcher.group(1); // Groups for matching "anything enclosed in curly braces"
        if (variableName != null) {
          translationVariables.add(variableName);
        }
      }
    }

    return translationVariables;
  }

}
