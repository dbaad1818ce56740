package com.torneno.core.sail;

/** The names of what an interface's evaluation can depend on from its client. */
public final class UiSourceBindings {
  /** The locale of the client that shows the interface. */
  public static final String ENV_CLIENT_LOCALE = "clientLocale";

  /**
   * Holds constants only and is never instantiated.
   */
  private UiSourceBindings() {}
}
