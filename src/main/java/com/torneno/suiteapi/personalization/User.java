package com.torneno.suiteapi.personalization;

/** A user; the SORT_BY constants name the fields users can be sorted by. */
public class User {
  /**
   * Codes 0 to 6, each used once, so a new sort field takes 7. The codes are boxed, so compare
   * them with equals.
   */
  public static final Integer SORT_BY_USERNAME = 0;
  public static final Integer SORT_BY_DISPLAYNAME = 1;
  public static final Integer SORT_BY_FIRSTNAME = 2;
  public static final Integer SORT_BY_LASTNAME = 3;
  public static final Integer SORT_BY_MIDDLENAME = 4;
  public static final Integer SORT_BY_EMAIL = 5;
  /** A user's identifier is its username. */
  public static final Integer SORT_BY_ID = 6;

  private final String username;

  public User(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }
}
