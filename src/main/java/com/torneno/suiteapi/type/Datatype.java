package com.torneno.suiteapi.type;

import javax.xml.namespace.QName;

/**
 * A datatype of the type engine: its id, qualified name and, for a record type, its fields in
 * order. A system type is one of the product's own; the others are designers' data types, which
 * evolve into new versions (new ids of the same name). Process models use the latest version of
 * such a type when its latest-version mode is on.
 */
public class Datatype {
  private final Long id;
  private final QName qName;
  private final NamedTypedValue[] instanceProperties;
  private final boolean systemType;
  private final boolean latestVersionModeOnForProcessModels;

  public Datatype(Long id, QName qName, NamedTypedValue[] instanceProperties, boolean systemType,
      boolean latestVersionModeOnForProcessModels) {
    this.id = id;
    this.qName = qName;
    // Copied in here and copied out by the getter, so no caller can change this array. A null
    // array throws NullPointerException here. The fields themselves are shared.
    this.instanceProperties = instanceProperties.clone();
    this.systemType = systemType;
    this.latestVersionModeOnForProcessModels = latestVersionModeOnForProcessModels;
  }

  public Long getId() {
    return id;
  }

  public QName getQName() {
    return qName;
  }

  /** The record type's fields, in the order of a value's elements. */
  public NamedTypedValue[] getInstanceProperties() {
    // Each call returns a new array, so take one copy before a loop.
    return instanceProperties.clone();
  }

  public boolean isSystemType() {
    return systemType;
  }

  public boolean isLatestVersionModeOnForProcessModels() {
    return latestVersionModeOnForProcessModels;
  }
}
