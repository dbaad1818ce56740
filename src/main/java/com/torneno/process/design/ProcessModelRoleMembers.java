package com.torneno.process.design;

import java.util.Set;

/** Who holds a role of a process model's security: the uuids of its users and of its groups. */
public record ProcessModelRoleMembers(Set<String> userUuids, Set<String> groupUuids) {
}
