/*
 * Resolves group uuids to ids through the extended group service, getting a service context from
 * the supplier on each call.
 */
package com.torneno.object.query.converter;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/** Looks the groups up in the group service, called with the context that the supplier gives. */
public class UserGroupConverterToUuidImpl implements UserGroupConverterToUuid {
  private final Supplier<ServiceContext> serviceContextSupplier;

  public UserGroupConverterToUuidImpl(Supplier<ServiceContext> serviceContextSupplier) {
    this.serviceContextSupplier = serviceContextSupplier;
  }

  @Override
  public Map<Long, String> getGroupIdsFromUuids(Set<String> groupUuids) {
    ExtendedGroupService groupService = (ExtendedGroupService) ServiceLocator.getService(
        serviceContextSupplier.get(), "personalization-extended-group-service");
    // The array fixes one order for the uuids, so the service's answer matches back by index:
    // ids[i] belongs to uuids[i].
    String[] uuids = groupUuids.toArray(new String[0]);
    Long[] ids = groupService.getGroupIdsByUuids(uuids);
    Map<Long, String> idsToUuids = new LinkedHashMap<>();
    for (int i = 0; i < uuids.length; i++) {
      // A null id means no group has that uuid, so that uuid is left out. Example: uuids [a, b]
      // with ids [7, null] give {7=a}.
      if (ids[i] != null) {
        idsToUuids.put(ids[i], uuids[i]);
      }
    }
    return idsToUuids;
  }
}
