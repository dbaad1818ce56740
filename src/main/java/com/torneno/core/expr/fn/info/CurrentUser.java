package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

/** The names under which evaluations see who evaluates them. */
public final class CurrentUser {
  /** The user an evaluation runs as: {@code loggedInUser}. */
  public static final Id ID_CURRENT_USER = new Id(Domain.DEFAULT, "loggedInUser");

  /**
   * Holds constants only; it has no instances.
   */
  private CurrentUser() {}
}
