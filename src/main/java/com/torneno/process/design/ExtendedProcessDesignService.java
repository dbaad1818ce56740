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

  /** The process variables of the model that its parameters set; the process engine's models have none here. */
  default com.torneno.suiteapi.process.ProcessVariable[] getVisibleProcessVariables(Long pmId) {
    // Implementations that keep this default throw on every call, whatever the model id.
    throw new UnsupportedOperationException("The process engine is not part of this server");
  }

  /** Starts a process of the process engine as a subprocess of an EPEx process. */
  default Long initiateSubprocessInK(Long pmId, com.torneno.suiteapi.process.ProcessStartConfig config,
      boolean enforceRequiredParameters, boolean async,
      com.torneno.process.ProcessInstanceContinuationEPExParentInformation parentInformation,
      com.torneno.core.data.ImmutableDictionary map, int depth) {
    // Throws before anything starts, so no process is created and the parent information and map
    // are not read.
    throw new UnsupportedOperationException("The process engine is not part of this server");
  }

  /**
   * The security of the process model of the uuid: the members of each role it names (by role name,
   * such as {@code ADMIN_OWNER}); empty when there is no such model.
   */
  Map<String, ProcessModelRoleMembers> getProcessModelRoleMap(String uuid);
}
