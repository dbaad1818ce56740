package com.torneno.security.auth;

/** Who acts, as the product's authorizers check it. */
public interface SecurityContext {
  /**
   * The user's name. It may be null where no user is known.
   */
  String getName();

  /** Whether the user is a system administrator. */
  boolean isSysAdmin();
}
