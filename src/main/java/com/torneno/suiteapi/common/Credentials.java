package com.torneno.suiteapi.common;

import java.util.Set;

/** The groups of the current user, as the services keep them for the user's session. */
public class Credentials {
  private final Set<Long> memberGroups;
  private final Set<Long> adminGroups;

  /**
   * The sets are kept as given, not copied, so the caller's later changes show through the
   * getters.
   */
  public Credentials(Set<Long> memberGroups, Set<Long> adminGroups) {
    this.memberGroups = memberGroups;
    this.adminGroups = adminGroups;
  }

  /** The ids of the groups the user is a member of. */
  public Set<Long> getMemberGroups() {
    return memberGroups;
  }

  /** The ids of the groups the user administers. */
  public Set<Long> getAdminGroups() {
    return adminGroups;
  }
}
