package com.torneno.autoscale.api.process.instance;

import com.torneno.autoscale.api.process.model.ModelReference;

/** A process, known by its uuid and its model. */
public interface ProcessInstance {
  String getUuid();

  /**
   * The model the process runs, as a reference by uuid.
   */
  ModelReference getModel();
}
