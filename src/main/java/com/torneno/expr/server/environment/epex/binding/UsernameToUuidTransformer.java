package com.torneno.expr.server.environment.epex.binding;

import com.torneno.ag.ExtendedUserService;
import com.torneno.suiteapi.common.ServiceLocator;

/** The uuid of a username, as EPEx keeps users; a user that is not known stays as it is. */
public class UsernameToUuidTransformer {
  private static final String USER_SERVICE = "personalization-extended-user-service";

  public String transform(String username) {
    if (username == null || username.isEmpty()) {
      return username;
    }
    // The service is looked up on every call. Null and empty usernames return before any lookup.
    ExtendedUserService userService =
        ServiceLocator.getService(ServiceLocator.getAdministratorServiceContext(), USER_SERVICE);
    String uuid = userService.getUuidByUsername(username);
    return uuid != null ? uuid : username;
  }
}
