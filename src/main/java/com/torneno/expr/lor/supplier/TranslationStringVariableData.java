/*
 * Holds the four values returned for each variable UUID by the supplier's variable lookup: the
 * owning string's UUID, the variable's name, and the owning set's name and UUID.
 */
package com.torneno.expr.lor.supplier;

public class TranslationStringVariableData {

  private String translationStringUUID;
  private String translationVariableName;
  private String translationSetName;
  private String translationSetUuid;

  /**
   * The arguments are four Strings with no type distinction, so callers must pass them in this
   * exact order, since swapping two would go unnoticed at compile time.
   */
  public TranslationStringVariableData(String translationStringUUID, String translationVariableName,
      String translationSetName, String translationSetUuid) {
    this.translationStringUUID = translationStringUUID;
    this.translationVariableName = translationVariableName;
    this.translationSetName = translationSetName;
    this.translationSetUuid = translationSetUuid;
  }

  /**
   * Fields are set only by the constructor, and no setter exists, so each instance keeps its
   * values.
   */
  public String getTranslationStringUUID() {
    return translationStringUUID;
  }

  public String getTranslationVariableName() {
    return translationVariableName;
  }

  public String getTranslationSetName() {
    return translationSetName;
  }

  public String getTranslationSetUuid() {
    return translationSetUuid;
  }

}
