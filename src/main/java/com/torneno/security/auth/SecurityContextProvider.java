package com.torneno.security.auth;

/** The security context of the current user (of the current Spring security context). */
public class SecurityContextProvider {
  public SecurityContext get() {
    // The name is read once. The returned context keeps this user even if the thread later acts as
    // another, and a null name is never a sysadmin.
    String username = SpringSecurityContextHelper.getCurrentUsername();
    return new SecurityContext() {
      @Override
      public String getName() {
        return username;
      }

      @Override
      public boolean isSysAdmin() {
        return SpringSecurityContextHelper.ADMINISTRATOR.equals(username);
      }
    };
  }
}
