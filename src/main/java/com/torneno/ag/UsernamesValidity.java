package com.torneno.ag;

/** For users asked by uuid, in the same order: each one's username, and whether there is such a user. */
public class UsernamesValidity {
  private final String[] usernames;
  private final boolean[] validity;

  /**
   * The arrays are kept as given, not copied, and both should hold one entry per uuid asked.
   */
  public UsernamesValidity(String[] usernames, boolean[] validity) {
    this.usernames = usernames;
    this.validity = validity;
  }

  /** The usernames; null where there is no user of the uuid. */
  public String[] getUsernames() {
    return usernames;
  }

  public boolean[] getValidity() {
    return validity;
  }
}
