package com.torneno.expr.server.scriptingfunctions.beanaccessorfunctions;

import com.torneno.suiteapi.personalization.User;

/** The accessor of users' properties, user(username, property), as far as its bean cache. */
public class UserFunction extends BeanAccessorFunction<String, User> {
}
