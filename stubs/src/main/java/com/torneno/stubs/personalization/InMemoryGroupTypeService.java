// Stand-in for the personalization engine's group type service (com.torneno.ag.ExtendedGroupTypeService):
// answers from the in-memory PeopleDirectory.
package com.torneno.stubs.personalization;

import com.torneno.ag.ExtendedGroupTypeService;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.suiteapi.personalization.GroupType;

/** The group type service of the people directory. */
public class InMemoryGroupTypeService implements ExtendedGroupTypeService {
  private final PeopleDirectory directory;

  public InMemoryGroupTypeService(PeopleDirectory directory) {
    this.directory = directory;
  }

  @Override
  public GroupType[] getGroupTypes(Long[] groupTypeIds) throws InvalidGroupTypeException {
    GroupType[] groupTypes = new GroupType[groupTypeIds.length];
    for (int i = 0; i < groupTypeIds.length; i++) {
      if (directory.groupTypeName(groupTypeIds[i]) == null) {
        throw new InvalidGroupTypeException("No group type " + groupTypeIds[i]);
      }
      groupTypes[i] = new GroupType(groupTypeIds[i]);
    }
    return groupTypes;
  }
}
