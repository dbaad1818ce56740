package com.torneno.suiteapi.personalization;

/** A user's profile, as services that list users return it. */
public class UserProfile extends User {
  public UserProfile(String username) {
    super(username);
  }
}
