package com.torneno.expr.server.environment.epex.exceptions;

/** An event reached a receiver again with a token it had already received. */
public class AutoscaledProcessRetriggerEventException extends AutoscaledProcessRuntimeException {
  private final String token;

  public AutoscaledProcessRetriggerEventException(String token) {
    // The token goes into the message as it stands; a null token shows as "null".
    super("Event already received with token [" + token + "]");
    this.token = token;
  }

  public String getToken() {
    return token;
  }
}
