package com.torneno.ag;

import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.suiteapi.personalization.GroupType;

/** The personalization engine's service of group types. */
public interface ExtendedGroupTypeService {

  /** The group types of the ids; throws when one does not exist. */
  GroupType[] getGroupTypes(Long[] groupTypeIds) throws InvalidGroupTypeException;
}
