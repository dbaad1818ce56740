package com.torneno.expr.server.environment.epex.security;

import java.util.Set;

/** The users and groups (by uuid) that hold a role. */
public class RoleMembers {
  private final Set<String> userUuids;
  private final Set<String> groupUuids;

  public RoleMembers(Set<String> userUuids, Set<String> groupUuids) {
    // Copies, so later changes to the caller's sets do not show here; a null set or element
    // throws.
    this.userUuids = Set.copyOf(userUuids);
    this.groupUuids = Set.copyOf(groupUuids);
  }

  public Set<String> getUserUuids() {
    return userUuids;
  }

  public Set<String> getGroupUuids() {
    return groupUuids;
  }
}
