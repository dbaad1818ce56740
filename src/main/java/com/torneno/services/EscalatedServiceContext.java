package com.torneno.services;

/** A service context that acts with the rights of another user (the grantor) for its user. */
public class EscalatedServiceContext extends ServiceContext {
  private final String grantor;

  public EscalatedServiceContext(ServiceContext sc, String grantor) {
    super(sc.getName());
    // Only the name, locale and calendar come from sc. getName stays sc's user, and the grantor is
    // kept apart.
    setLocale(sc.getLocale());
    setCalendarID(sc.getCalendarID());
    this.grantor = grantor;
  }

  public String getGrantor() {
    return grantor;
  }
}
