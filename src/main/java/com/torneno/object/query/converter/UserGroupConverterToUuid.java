package com.torneno.object.query.converter;

import java.util.Map;
import java.util.Set;

/** Converts between users' and groups' ids and their uuids. */
public interface UserGroupConverterToUuid {
  /** The ids of the groups of the uuids, each with its uuid; uuids of no group are left out. */
  Map<Long, String> getGroupIdsFromUuids(Set<String> groupUuids);
}
