package com.torneno.expr.server.environment.epex.metadata.transit;

import com.torneno.expr.server.environment.epex.metadata.ProcessErrorAndProperties;
import com.torneno.expr.server.environment.epex.metadata.ProcessErrorMessage;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.expr.server.environment.epex.metadata.ProcessPropertiesMessage;
import com.cognitect.transit.WriteHandler;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains the WriteHandlers which are used to translate data
 * going out from the Appian engines to external processing engine.
 */
public final class EPExMetadataWriteHandlers {

  private EPExMetadataWriteHandlers() { }

  /**
   * ProcessErrorReadHandler decodes this list by position, so adding or moving a field means
   * changing both.
   */
  public static class ProcessErrorWriteHandler implements WriteHandler<ProcessErrorMessage, List> {

    public static final String TAG = "P_ERR";

    @Override
    public String tag(ProcessErrorMessage o) {
      return TAG;
    }

    /**
     * Encodes the ProcessErrorMessage and returns an unmodifiable list.
     *
     * Implementation notice: Ensure that the # and order of the fields here matches the index constants in
     * EPExMetadataReadHandlers.ProcessErrorReadHandler.
     */
    @Override
    public List rep(ProcessErrorMessage e) {
      // Every entry must be Serializable to fit the array. The list always has exactly 12 entries,
      // null values included.
      return Collections.unmodifiableList(Arrays.asList(new Serializable[] {
          e.getErrorUuid(),
          e.getOuterRuntimeUuid(),
          e.getInnerRuntimeUuid(),
          e.getOuterDefinitionUuid(),
          e.getInnerDefinitionUuid(),
          e.getActorName(),
          e.getError(),
          e.getStackTrace(),
          e.getOccurredTimestamp(),
          e.getResolver(),
          e.getResolvedTimestamp(),
          e.getResolved()})
      );
    }

    @Override
    public String stringRep(ProcessErrorMessage o) {
      return o.toString();
    }

    /**
     * Verbose output uses the same tag and list as normal output.
     */
    public WriteHandler<ProcessErrorMessage,List> getVerboseHandler() {
      return this;
    }

  }

  public static class ProcessPropertiesWriteHandler implements WriteHandler<ProcessPropertiesMessage, List> {

    public static final String TAG = "P_PROP";

    @Override
    public String tag(ProcessPropertiesMessage o) {
      return TAG;
    }

    /**
     * Encodes the ProcessPropertiesMessage and returns an unmodifiable list.
     *
     * Implementation notice: Ensure that the # and order of the fields here matches the index constants in
     * EPExMetadataReadHandlers.ProcessPropertiesReadHandler.
     */
    @Override
    public List rep(ProcessPropertiesMessage o) {
      // Entry 6 holds getState(), which the reader takes from STATUS_IDX. There are 9 entries in
      // all.
      return Collections.unmodifiableList(Arrays.asList(new Serializable[] {
          o.getUuid(),
          o.getDefinitionUuid(),
          o.getName(),
          o.getStartTimestamp(),
          o.getEndTimestamp(),
          o.getInitiatorUuid(),
          o.getState(),
          o.getErrorCount(),
          o.getVersion()})
      );
    }

    @Override
    public String stringRep(ProcessPropertiesMessage o) {
      return o.toString();
    }

    public WriteHandler<ProcessPropertiesMessage,List> getVerboseHandler() {
      return this;
    }
  }

  public static class ProcessErrorAndPropertiesWriteHandler implements WriteHandler<ProcessErrorAndProperties, List> {

    /**
     * Readers look handlers up by this string, so changing it changes which read handler decodes
     * the value.
     */
    public static final String TAG = "P_ERR&PROP";

    @Override
    public String tag(ProcessErrorAndProperties o) {
      return TAG;
    }

    /**
     * Encodes the ProcessErrorAndProperties and returns an unmodifiable list.
     *
     * Implementation notice: Ensure that the # and order of the fields here matches the index constants in
     * EPExMetadataReadHandlers.ProcessErrorAndPropertiesReadHandler.
     */
    @Override
    public List rep(ProcessErrorAndProperties o) {
      // Each message is written through its own registered handler, so the reader receives already
      // decoded messages.
      return Collections.unmodifiableList(Arrays.asList(new ProcessMetadata[] {
          o.processErrorMessage,
          o.processPropertiesMessage})
      );
    }

    @Override
    public String stringRep(ProcessErrorAndProperties o) {
      return o.toString();
    }

    public WriteHandler<ProcessErrorAndProperties,List> getVerboseHandler() {
      return this;
    }
  }

  /**
   * Returns a Map&lt;Class,WriteHandler&lt;?,?&gt;&gt; that associates WriteHandlers contained in this class with the
   * corresponding Class to encode.
   */
  public static Map<Class,WriteHandler<?,?>> asCustomWriteHandlersMap() {
    // Lookup is by the exact class of the value being written.
    final Map<Class,WriteHandler<?,?>> m = new HashMap<>();
    m.put(ProcessErrorMessage.class, new ProcessErrorWriteHandler());
    m.put(ProcessPropertiesMessage.class, new ProcessPropertiesWriteHandler());
    m.put(ProcessErrorAndProperties.class, new ProcessErrorAndPropertiesWriteHandler());
    return m;
  }
}
