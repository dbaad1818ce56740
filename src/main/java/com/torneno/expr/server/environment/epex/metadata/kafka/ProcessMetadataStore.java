package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.torneno.expr.server.environment.epex.binding.ProcessBindingsAccess;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessNullArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;

/**
 * Interface for metadata of processes being stored
 */
public interface ProcessMetadataStore {

  /**
   * Method to send a ProcessMetadata to the appropriate queue. In production, this
   * will be the kafka metadata topic.
   *
   * @param processMetadata the metadata we are storing
   * @param producerPartition the partition of the producer sending the metadata
   * @param processRuntimeUuid the uuid of the process
   * @param bindingsAccess the process bindings whose event count is incremented for history events
   * @throws AutoscaledProcessNullArgumentRuntimeException if the metadata or the partition is null
   */
  void trackProcessMetadata(ProcessMetadata processMetadata, Integer producerPartition,
                            String processRuntimeUuid, ProcessBindingsAccess bindingsAccess)
      throws AutoscaledProcessNullArgumentRuntimeException;

}
