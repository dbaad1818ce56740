package com.torneno.suiteapi.common.exceptions;

/** The errors an evaluation reports, each with its message text ({0}, {1}: the error's arguments). */
public enum ErrorCode {
  /**
   * The text is the first argument alone, as for INSUFFICIENT_PRIVILEGES, EXPRESSION_ERROR and
   * INVALID_USER; any further arguments are dropped.
   */
  GENERIC_ERROR("{0}"),
  EXPRESSION_PARSE_ERROR("Could not parse the expression: {0}"),
  FUNCTION_NOT_FOUND("The function {0} does not exist"),
  /**
   * Takes four arguments in this order: the function's name, the fewest and most parameters it
   * takes, and the number it was given.
   */
  WRONG_NUMBER_OF_PARAMETERS("The function {0} takes from {1} to {2} parameters, but was given {3}"),
  UNKNOWN_KEYWORD("The function {0} has no parameter named {1}"),
  KEYWORDS_NOT_SUPPORTED("The function {0} does not take keyword parameters"),
  LIST_LENGTHS_DIFFER("The lists given to {0} are of different lengths"),
  /**
   * The third argument carries the details of the failed cast. If it is not given, the text shows
   * the literal {2}.
   */
  INVALID_CAST("Could not cast from {0} to {1}. Details: {2}"),
  TRANSLATION_STRING_KEY_NOT_AVAILABLE(
      "A value given to a translation string has no keyword: name each value by its translation variable"),
  TRANSLATION_STRING_KEY_NOT_VARIABLE_REFERENCE(
      "A keyword given to a translation string is not a translation variable reference"),
  PARAMETER_COUNT("Expected from {0} to {1} parameters, but was given {2}"),
  REQUIRED_PARAMETER_NULL("The function {0} requires a value for its parameter {1}, but was given none or null"),
  INSUFFICIENT_PRIVILEGES("{0}"),
  EXPRESSION_ERROR("{0}"),
  INVALID_USER("{0}"),
  AUTOSCALE_MONITORING_BULK_ACTION_EXCEPTION("The bulk action could not be started. Try again later."),
  APP_DESIGNER_APPLICATION_NOT_FOUND("The application with id {0} was not found"),
  PROCESS_MODEL_INSUFFICIENT_PRIVILEGES("Insufficient privileges to view the process model(s) {0}"),
  FORMAT_PHONE_NUMBER_INVALID_OUTPUT_FORMAT(
      "Invalid output format \"{0}\". The output format must be one of E164, INTERNATIONAL, NATIONAL, RFC3966."),
  PHONE_NUMBER_FUNCTIONS_INVALID_COUNTRY_CODE("Invalid country code(s): {0}"),
  PEOPLE_FUNCTIONS_PAGING_INFO_PARAMETER_WRONG_TYPE("The pagingInfo parameter must be a PagingInfo, but was of type {0}"),
  /**
   * The limits 1, 0 and 10000 in these three texts are literal, not arguments; the value given is
   * the only argument.
   */
  PEOPLE_FUNCTIONS_START_INDEX_TOO_SMALL("The startIndex of the pagingInfo must be 1 or more, but was {0}"),
  PEOPLE_FUNCTIONS_BATCH_SIZE_TOO_SMALL("The batchSize of the pagingInfo must be 0 or more, but was {0}"),
  PEOPLE_FUNCTIONS_BATCH_SIZE_TOO_LARGE("The batchSize of the pagingInfo must be 10000 or less, but was {0}"),
  GROUPS_BY_NAME_MISSING_PARAMETER("groupsByName: the groupName parameter is missing"),
  GROUPS_BY_NAME_NULL_PARAMETER("groupsByName: the groupName parameter is null or empty"),
  GROUPS_BY_NAME_INVALID_PARAMETER_TYPE("groupsByName: the groupName parameter must be text, but was of type {0}"),
  GROUPS_BY_NAME_TOO_MANY_NAMES("groupsByName takes one group name, but was given {0}"),
  GROUPS_BY_TYPE_GROUP_TYPE_PARAMETER_MISSING("groupsByType: the groupType parameter is missing"),
  GROUPS_BY_TYPE_GROUP_TYPE_PARAMETER_NULL("groupsByType: the groupType parameter is null"),
  GROUPS_BY_TYPE_GROUP_TYPE_PARAMETER_WRONG_TYPE("groupsByType: the groupType parameter must be a Group Type, but was of type {0}"),
  GROUPS_BY_TYPE_TOO_MANY_GROUP_TYPE("groupsByType takes one group type, but was given {0}"),
  GROUPS_BY_TYPE_GROUP_TYPE_DOES_NOT_EXIST("groupsByType: the group type {0} does not exist"),
  GROUP_MEMBERS_GROUP_PARAMETER_MISSING("groupMembers: the group parameter is missing"),
  GROUP_MEMBERS_GROUP_PARAMETER_NULL("groupMembers: the group parameter is null"),
  GROUPS_MEMBERS_GROUP_PARAMETER_WRONG_TYPE("groupMembers: the group parameter must be a Group, but was of type {0}"),
  GROUPS_MEMBERS_TOO_MANY_GROUPS("groupMembers takes one group, but was given {0}"),
  GROUPS_MEMBERS_DIRECT_PARAMETER_WRONG_TYPE("groupMembers: the direct parameter must be a Boolean, but was of type {0}"),
  GROUPS_MEMBERS_MEMBERSHIP_TYPE_PARAMETER_WRONG_TYPE("groupMembers: the memberType parameter must be text, but was of type {0}"),
  GROUPS_MEMBERS_MEMBERSHIP_TYPE_PARAMETER_INVALID_VALUE("groupMembers: the memberType parameter must be one of ALL, GROUP, USER"),
  GROUP_MEMBERS_SORT_FIELD_DOES_NOT_EXIST("groupMembers: there is no field {0} to sort group members by"),
  GROUP_MEMBERS_GROUP_DOES_NOT_EXIST("groupMembers: the group {0} does not exist"),
  GROUP_MEMBERS_GROUP_INSUFFICIENT_PERMISSION("groupMembers: insufficient privileges to see the members of the group {0}"),
  IS_USER_MEMBER_OF_GROUP_INVALID_USER_PARAMETER_TYPE("isUserMemberOfGroup: the username parameter must be a User or text, but was of type {0}"),
  IS_USER_MEMBER_OF_GROUP_TOO_MANY_USERNAMES("isUserMemberOfGroup takes one username, but was given {0}"),
  IS_USER_MEMBER_OF_GROUP_INVALID_GROUP_PARAMETER_TYPE("isUserMemberOfGroup: the groups parameter must be Groups, but was of type {0}"),
  DOES_GROUP_EXIST_MISSING_PARAMETER("doesGroupExist: the groupId parameter is missing"),
  DOES_GROUP_EXIST_TOO_MANY_PARAMETERS("doesGroupExist takes one parameter, but was given {0}"),
  DOES_GROUP_EXIST_INVALID_PARAMETER_TYPE("doesGroupExist: the groupId parameter must be a Group or a number, but was of type {0}"),
  GROUPS_FOR_USER_INVALID_USER_PARAMETER_TYPE("groupsForUser: the username parameter must be a User or text, but was of type {0}"),
  GROUPS_FOR_USER_TOO_MANY_USERNAMES("groupsForUser takes one username, but was given {0}"),
  GROUPS_FOR_USER_INVALID_RELATIONSHIP_TYPE("groupsForUser: the relationship {0} to groups is not supported"),
  GROUPS_FOR_USER_INVALID_RELATIONSHIP_TYPE_DATATYPE("groupsForUser: the isGroupAdministrator parameter must be a Boolean, but was of type {0}"),
  GROUPS_FOR_USER_INVALID_CUSTOM_GROUP_TYPES("groupsForUser: the groupTypes parameter holds a group type that does not exist"),
  GROUPS_FOR_USER_INVALID_CUSTOM_GROUP_TYPES_DATATYPE("groupsForUser: the groupTypes parameter must be Group Types, but was of type {0}"),
  /**
   * The last constant ends with the semicolon, so a new constant goes before it or takes the
   * semicolon over.
   */
  GROUPS_FOR_USER_INVALID_GROUP("groupsForUser: a group of the user does not exist");

  /**
   * A MessageFormat pattern. LocaleFormatter doubles its apostrophes, so they print as written and
   * cannot be used to quote braces.
   */
  private final String message;

  ErrorCode(String message) {
    this.message = message;
  }

  /**
   * The pattern as written, with its {0}-style places left unfilled.
   */
  public String getMessage() {
    return message;
  }

  /** The text filled with the arguments in the formatter's locale. */
  public String getMessage(LocaleFormatter formatter, Object... args) {
    // Numbers are grouped by the locale: with Locale.US, 12000 given to
    // PEOPLE_FUNCTIONS_BATCH_SIZE_TOO_LARGE prints as 12,000. With fewer arguments than places,
    // the extra places stay as {n}.
    return formatter.format(message, args);
  }
}
