package com.torneno.expr.server.scriptingfunctions.beanaccessorfunctions;

import com.torneno.suiteapi.personalization.Group;

/** The accessor of groups' properties, group(id, property), as far as its bean cache. */
public class GroupFunction extends BeanAccessorFunction<Long, Group> {
}
