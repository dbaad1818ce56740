package com.torneno.suiteapi.common.exceptions;

/** The errors an evaluation reports, each with its message text ({0}, {1}: the error's arguments). */
public enum ErrorCode {
  GENERIC_ERROR("{0}"),
  EXPRESSION_PARSE_ERROR("Could not parse the expression: {0}"),
  FUNCTION_NOT_FOUND("The function {0} does not exist"),
  WRONG_NUMBER_OF_PARAMETERS("The function {0} takes from {1} to {2} parameters, but was given {3}"),
  UNKNOWN_KEYWORD("The function {0} has no parameter named {1}"),
  KEYWORDS_NOT_SUPPORTED("The function {0} does not take keyword parameters"),
  LIST_LENGTHS_DIFFER("The lists given to {0} are of different lengths"),
  INVALID_CAST("Could not cast from {0} to {1}. Details: {2}"),
  TRANSLATION_STRING_KEY_NOT_AVAILABLE(
      "A value given to a translation string has no keyword: name each value by its translation variable"),
  TRANSLATION_STRING_KEY_NOT_VARIABLE_REFERENCE(
      "A keyword given to a translation string is not a translation variable reference"),
  FORMAT_PHONE_NUMBER_INVALID_OUTPUT_FORMAT(
      "Invalid output format \"{0}\". The output format must be one of E164, INTERNATIONAL, NATIONAL, RFC3966."),
  PHONE_NUMBER_FUNCTIONS_INVALID_COUNTRY_CODE("Invalid country code(s): {0}");

  private final String message;

  ErrorCode(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
