package com.torneno.suiteapi.personalization;

/** A user's profile, as services that list users return it. */
public class UserProfile extends User {
  /**
   * Neither class overrides equals, so two profiles with the same username are not equal.
   */
  private final String uuid;

  public UserProfile(String username, String uuid) {
    super(username);
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }
}
