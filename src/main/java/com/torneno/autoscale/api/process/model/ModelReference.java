package com.torneno.autoscale.api.process.model;

/** A reference to a process model. */
public interface ModelReference {
  /**
   * The uuid that names the referenced model.
   */
  String getUuid();
}
