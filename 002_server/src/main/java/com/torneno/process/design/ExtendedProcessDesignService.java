package com.torneno.process.design;

import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.Map;

/** The process design engine's service of process models, with what the server uses beyond the public API. */
public interface ExtendedProcessDesignService {
  /** The id of the process model of the uuid; throws when there is none. */
  Long getProcessModelIdByUuid(String uuid) throws InvalidProcessModelException, PrivilegeException;

  /** The uuid of the process model of the id; throws when there is none. */
  String getProcessModelUuidById(Long id) throws InvalidProcessModelException;

  /** For each uuid, the id of its process model, or null when there is none. */
  Long[] getProcessModelIdsByUuids(String[] uuids);

  /** For each id, its process model's {@code ProcessModel.Descriptor} (result code 1), or null (result code 0). */
  ResultList getProcessModelDescriptors(Long[] ids);

  /**
   * The security of the process model of the uuid: the members of each role it names (by role name,
   * such as {@code ADMIN_OWNER}); empty when there is no such model.
   */
  Map<String, ProcessModelRoleMembers> getProcessModelRoleMap(String uuid);
}
