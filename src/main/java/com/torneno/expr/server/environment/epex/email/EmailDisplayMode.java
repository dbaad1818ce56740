/*
 * Display modes for error emails, each with a fixed integer code.
 */
package com.torneno.expr.server.environment.epex.email;

public enum EmailDisplayMode {
  NORMAL_MODE(0),
  DIGEST_MODE(1),
  ENTERING_DIGEST_MODE(2);
  private final int code;

  EmailDisplayMode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
