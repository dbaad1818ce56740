/*
 * Turns positional lists read from a Transit stream back into process error messages, process
 * properties messages, and the pair that holds one of each. Each read handler takes fields by
 * fixed index, so its constants must follow the order in which the matching write handler writes
 * them. Dates are rebuilt as java.sql.Timestamp with the same millisecond value, and null stays
 * null. asCustomReadHandlersMap registers each handler under the tag its write handler emits, so a
 * reader can find the right handler for each tagged value.
 */
package com.torneno.expr.server.environment.epex.metadata.transit;

import com.torneno.expr.server.environment.epex.metadata.ProcessErrorAndProperties;
import com.torneno.expr.server.environment.epex.metadata.ProcessErrorMessage;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.expr.server.environment.epex.metadata.ProcessPropertiesMessage;
import com.cognitect.transit.ReadHandler;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This class contains the ReadHandlers which are used to translate data
 * coming from the external processing engine.
 *
 */
public final class EPExMetadataReadHandlers {

  private EPExMetadataReadHandlers() { }

  /**
   * Expects a list of at least twelve elements; a shorter list fails with
   * IndexOutOfBoundsException at the first index it lacks.
   */
  public static class ProcessErrorReadHandler implements ReadHandler<ProcessErrorMessage, List> {

    public static final short ERROR_UUID_IDX = 0;
    public static final short OUTER_RUNTIME_UUID_IDX = 1;
    public static final short INNER_RUNTIME_UUID_IDX = 2;
    public static final short OUTER_DEFINITION_UUID_IDX = 3;
    public static final short INNER_DEFINITION_UUID_IDX = 4;
    public static final short ACTOR_NAME_IDX = 5;
    public static final short ERROR_IDX = 6;
    public static final short STACK_TRACE_IDX = 7;
    public static final short OCCURRED_TIMESTAMP_IDX = 8;
    public static final short RESOLVER_IDX = 9;
    public static final short RESOLVED_TIMESTAMP_IDX = 10;
    public static final short RESOLVED_IDX = 11;

    @Override
    public ProcessErrorMessage fromRep(List list) {

      final ProcessErrorMessage e = new ProcessErrorMessage((UUID)list.get(ERROR_UUID_IDX));
      e.setOuterRuntimeUuid((UUID)list.get(OUTER_RUNTIME_UUID_IDX));
      e.setInnerRuntimeUuid((UUID)list.get(INNER_RUNTIME_UUID_IDX));
      e.setOuterDefinitionUuid((UUID)list.get(OUTER_DEFINITION_UUID_IDX));
      e.setInnerDefinitionUuid((UUID)list.get(INNER_DEFINITION_UUID_IDX));
      e.setActorName((String)list.get(ACTOR_NAME_IDX));
      e.setError((String)list.get(ERROR_IDX));
      e.setStackTrace((String)list.get(STACK_TRACE_IDX));
      final Date occurredTime = (Date)list.get(OCCURRED_TIMESTAMP_IDX);
      // The Timestamp is built from getTime, so a date 1500 ms after the epoch stays 1500 ms; a
      // null date gives a null timestamp instead of throwing.
      e.setOccurredTimestamp(occurredTime == null ? null : new Timestamp(occurredTime.getTime()));
      e.setResolver((String)list.get(RESOLVER_IDX));
      final Date resolvedTime = (Date)list.get(RESOLVED_TIMESTAMP_IDX);
      e.setResolvedTimestamp(resolvedTime == null ? null : new Timestamp(resolvedTime.getTime()));
      e.setResolved((Boolean)list.get(RESOLVED_IDX));
      return e;
    }

  }

  /**
   * Decodes a list of nine elements straight into the constructor and converts both dates the same
   * way as the error handler.
   */
  public static class ProcessPropertiesReadHandler implements ReadHandler<ProcessPropertiesMessage, List> {

    public static final short PROCESS_UUID_IDX = 0;
    public static final short DEFINITION_UUID_IDX = 1;
    public static final short NAME_IDX = 2;
    public static final short STARTTIME_IDX = 3;
    public static final short ENDTIME_IDX = 4;
    public static final short INITIATOR_UUID_IDX = 5;
    public static final short STATUS_IDX = 6;
    public static final short ERROR_COUNT_IDX = 7;
    public static final short VERSION_IDX = 8;

    @Override
    public ProcessPropertiesMessage fromRep(List list) {

      final Date startTime = (Date)list.get(STARTTIME_IDX);
      final Date endTime = (Date)list.get(ENDTIME_IDX);

      // Status and error count must be non-null Long values, because intValue is called on them
      // directly; intValue keeps only the low 32 bits, so a count above Integer.MAX_VALUE would
      // wrap. The initiator position is read as a String, not a UUID.
      return new ProcessPropertiesMessage((UUID)list.get(EPExMetadataReadHandlers.ProcessPropertiesReadHandler.PROCESS_UUID_IDX),
              (UUID)list.get(DEFINITION_UUID_IDX), (String)list.get(NAME_IDX), startTime == null ? null : new Timestamp(startTime.getTime()),
          endTime == null ? null : new Timestamp(endTime.getTime()), (String)list.get(INITIATOR_UUID_IDX),
          ((Long) list.get(STATUS_IDX)).intValue(), ((Long)list.get(ERROR_COUNT_IDX)).intValue(), (String)list.get(VERSION_IDX)
      );
    }
  }

  /**
   * Transit decodes nested tagged values before the value that encloses them, so both entries
   * arrive as messages already built by the other two handlers. The casts rely on the error coming
   * first and the properties second.
   */
  public static class ProcessErrorAndPropertiesReadHandler implements ReadHandler<ProcessErrorAndProperties, List<ProcessMetadata>> {

    public static final short PROCESS_ERROR_IDX = 0;
    public static final short PROCESS_PROPERTIES_IDX = 1;

    @Override
    public ProcessErrorAndProperties fromRep(List<ProcessMetadata> list) {

      return new ProcessErrorAndProperties(
          (ProcessErrorMessage)list.get(PROCESS_ERROR_IDX),
          (ProcessPropertiesMessage)list.get(PROCESS_PROPERTIES_IDX)
      );
    }
  }

  /**
   * Returns a {@code Map<String, ReadHandler<?,?>>}. Maps ReadHandlers contained in this class to tags
   * identifying custom data types that they correspond to.
   */
  public static Map<String, ReadHandler<?, ?>> asCustomReadHandlersMap() {
    // A new map and new handler instances are built on each call, so a caller can add its own
    // entries without affecting other callers.
    final Map<String,ReadHandler<?,?>> m = new HashMap<>();
    // Keys come from the write handlers' TAG constants, so a changed tag changes both directions
    // together.
    m.put(EPExMetadataWriteHandlers.ProcessErrorWriteHandler.TAG, new ProcessErrorReadHandler());
    m.put(EPExMetadataWriteHandlers.ProcessPropertiesWriteHandler.TAG, new ProcessPropertiesReadHandler());
    m.put(EPExMetadataWriteHandlers.ProcessErrorAndPropertiesWriteHandler.TAG,
        new ProcessErrorAndPropertiesReadHandler());
    return m;
  }

}
