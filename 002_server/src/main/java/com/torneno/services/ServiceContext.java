package com.torneno.services;

/** Whom a call of the product's services is made for: the user's name. */
public class ServiceContext {
  private final String name;

  public ServiceContext(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
