package com.torneno.expr.server.environment.epex.security;

/** The roles of a process model's security that EPEx reads. */
public enum Role {
  /** The process model's administrators, its owners: they are told of its processes' errors. */
  ADMIN_OWNER
}
