/*
 * Holds only a group's Long id, plus twelve boxed Integer codes, 0 through 11, that name the
 * fields a list of groups can be sorted by.
 */
package com.torneno.suiteapi.personalization;

/** A group of users and groups; the SORT_BY constants name the fields groups can be sorted by. */
public class Group {
  /**
   * These are boxed Integers, so compare a code with equals; == works on them today only because
   * autoboxing caches small values such as these.
   */
  public static final Integer SORT_BY_GROUP_NAME = 0;
  public static final Integer SORT_BY_PARENT_NAME = 1;
  public static final Integer SORT_BY_CREATOR = 2;
  public static final Integer SORT_BY_CREATED = 3;
  public static final Integer SORT_BY_LAST_MODIFIED = 4;
  public static final Integer SORT_BY_GROUPTYPE_NAME = 5;
  public static final Integer SORT_BY_ID = 6;
  public static final Integer SORT_BY_DESCRIPTION = 7;
  public static final Integer SORT_BY_PARENT_ID = 8;
  public static final Integer SORT_BY_SECURITY_MAP_NAME = 9;
  public static final Integer SORT_BY_MEMBER_POLICY_NAME = 10;
  public static final Integer SORT_BY_VIEWING_POLICY_NAME = 11;

  private final Long id;

  public Group(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
}
