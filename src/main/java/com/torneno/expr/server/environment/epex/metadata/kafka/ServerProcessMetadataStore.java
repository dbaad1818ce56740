/*
 * Writes process metadata to the metadata Kafka topic through a transactional producer chosen by
 * partition. Metadata and partition are checked for null first. History events then get an
 * EVENT_TYPES header and, when bindings are given, add one to their event count. The record is
 * keyed by the process runtime UUID, serialized by the helper, and queued on that partition's
 * metadata producer.
 */
package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.torneno.expr.server.environment.epex.binding.ProcessBindingsAccess;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessNullArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.history.EPExHistoryEvent;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataSerializationHelper;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducers;
import com.torneno.expr.server.environment.epex.metadata.EPExHistoryEventType;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;

import java.util.function.Supplier;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;

public class ServerProcessMetadataStore implements ProcessMetadataStore {

  private final EPExMetadataKafkaTopic epexMetadataKafkaTopic;
  private final KafkaEPExMetadataSerializationHelper metadataSerializationHelper;
  private final KafkaProducers producers;

  public ServerProcessMetadataStore(
      final KafkaProducers kafkaProducers,
      final EPExMetadataKafkaTopic registeredKafkaTopic,
      final KafkaEPExMetadataSerializationHelper metadataSerializationHelper) {
    this.producers = kafkaProducers;
    this.epexMetadataKafkaTopic = registeredKafkaTopic;
    this.metadataSerializationHelper = metadataSerializationHelper;
  }

  @Override
  public void trackProcessMetadata(ProcessMetadata processMetadata, Integer producerPartition,
                                   String processRuntimeUuid, ProcessBindingsAccess bindingsAccess)
      throws AutoscaledProcessNullArgumentRuntimeException {
    trackMetadata(processMetadata, producerPartition, processRuntimeUuid, bindingsAccess);
  }

  private void trackMetadata(ProcessMetadata processMetadata, Integer producerPartition,
                              String processRuntimeUuid, ProcessBindingsAccess bindingsAccess) {

    // The metadata is checked first, so when both arguments are null the exception names the
    // metadata.
    requireCondition(processMetadata != null, () -> new AutoscaledProcessNullArgumentRuntimeException("Cannot insert null process metadata"));
    // This check also keeps the later unboxing of producerPartition to int from failing on null.
    requireCondition(producerPartition != null, () -> new AutoscaledProcessNullArgumentRuntimeException("Cannot get the transactional producer using a null partition"));

    Header[] headers;

    // Only history events carry an event types header
    if (processMetadata instanceof EPExHistoryEvent) {
      EPExHistoryEvent historyEvent = (EPExHistoryEvent) processMetadata;
      // Encodes the event types of this history event into one header, so consumers can read them
      // without decoding the value.
      headers = new Header[]{ new RecordHeader("EVENT_TYPES", EPExHistoryEventType.toByteArray(historyEvent.eventTypes())) };
      // Null bindings are allowed; the record is still sent, only the count is skipped.
      if (bindingsAccess != null) {
        // Count the history event against the process bindings
        bindingsAccess.incrementEventCount();
      }
    } else {
      // Other metadata is sent with an empty header array rather than null.
      headers = new Header[] {};
    }

    // The bindings count is raised before this call, so it has already changed if enqueueing
    // throws.
    enqueueMetadataRecord(producerPartition, headers, processRuntimeUuid, processMetadata);
  }

  private void enqueueMetadataRecord(final int partition, final Header[] headers, final String processRuntimeUuid,
                                     final ProcessMetadata processMetadata) {
    // Uses the producer for the caller's partition; the UUID is the record key, so all records for
    // one process share a key.
    this.producers.getMetadataProducer(partition)
        .enqueueMetadataRecord(
            this.epexMetadataKafkaTopic.getTopicName(),
            processRuntimeUuid,
            this.metadataSerializationHelper.asSerializable(processMetadata),
            headers);
  }

  /**
   * The exception is built by the supplier only when the condition is false, and since E is
   * generic, checked and unchecked types both work.
   */
  private static <E extends Exception> void requireCondition(boolean conditionRequiredToBeTrue, Supplier<E> onFailExceptionSupplier) throws E {
    if (!conditionRequiredToBeTrue) {
      throw onFailExceptionSupplier.get();
    }
  }
}
