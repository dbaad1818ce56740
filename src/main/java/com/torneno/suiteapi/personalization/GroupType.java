package com.torneno.suiteapi.personalization;

/** A type of groups. */
public class GroupType {
  /**
   * The only state. It is not checked for null, and equality is identity.
   */
  private final Long id;

  public GroupType(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
}
