package com.torneno.expr.server.environment.epex.security;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.process.design.ProcessModelRoleMembers;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the security of EPEx processes. An outer actor definition is a deployed process model (its
 * uuid is the model's), and its role map is the model's, as the process design engine keeps it.
 */
public final class Authorizer {
  private Authorizer() {}

  /** The members of each role of the process model's security; roles it does not name are absent. */
  public static Map<Role, RoleMembers> getOuterActorDefinitionRoleMap(String processModelUuid) {
    Map<Role, RoleMembers> roleMap = new EnumMap<>(Role.class);
    Map<String, ProcessModelRoleMembers> modelRoles =
        ApplicationContextHolder.getBean(ExtendedProcessDesignService.class).getProcessModelRoleMap(processModelUuid);
    // Only the roles this enum names are read, matched by exact name; model roles under any other
    // name are dropped.
    for (Role role : Role.values()) {
      ProcessModelRoleMembers members = modelRoles.get(role.name());
      // A role the model does not name is left out of the map rather than mapped to empty members.
      if (members != null) {
        roleMap.put(role, new RoleMembers(members.userUuids(), members.groupUuids()));
      }
    }
    return roleMap;
  }
}
