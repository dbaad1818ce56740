package com.torneno.expr.server.environment.epex.searchserver;

import com.appian.dl.cdt.DatatypeBuilder;
import com.torneno.expr.server.environment.epex.aggregation.kafka.ProcessHistoryAggregation;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;
import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * Aggregated metrics for process history data.
 */
public final class ProcessHistoryAggregationsDocument {
  /**
   * Milliseconds per day.
   */
  private static final double DAY_MILLI = 86_400_000.0;
  /**
   * ProcessHistoryAggregations datatype.
   */
  private static final Datatype DATATYPE;

  static {
    // The record's fields follow the enum's declaration order, and toTv and fromTv use each
    // constant's ordinal as its array index. Reordering, inserting or removing a constant
    // therefore changes the layout, and values written under the old layout would be read into the
    // wrong fields.
    List<NamedTypedValue> fields = new ArrayList<>(AggregationField.values().length);
    for (AggregationField field : AggregationField.values()) {
      fields.add(new NamedTypedValue(field.name(), field.getDatatypeId()));
    }
    DATATYPE = DatatypeBuilder
        .recordBuilder(-1L)
        .addFields(fields)
        .qName(new QName("http://www.appian.com/ae/types/2009", "ProcessHistoryAggregations"))
        .build();
  }

  /**
   * The document id of the aggregated data point.
   *
   * Made up of the UUID of the associated process model and the time bucket of the data.
   */
  private final String documentId;
  /**
   * The process model the aggregation is representing
   */
  private final String processModelUuid;
  /**
   * The time bucket the aggregated metrics represent
   */
  private final Instant timeBucket;
  /**
   * The number of process instances that started in the time bucket.
   */
  private final long startedInstancesCount;
  /**
   * The number of process instances that completed in the time bucket.
   */
  private final long completedProcessInstances;
  /**
   * The number of process instances that were requested to start in the time bucket.
   */
  private final long requestedProcessInstances;
  /**
   * The number of process instances that errored in the time bucket.
   */
  private final long errorCount;
  /**
   * Total process instance duration for all the completed processes in the time bucket.
   */
  private final long totalProcessInstanceDurationMs;
  /**
   * Total wait time for the processes in the time bucket.
   */
  private final long totalProcessWaitDurationMs;

  /**
   * Any non-null documentId from the builder is kept as it is. Only a null one is generated, and
   * that throws when the builder's timeBucket is also null.
   */
  ProcessHistoryAggregationsDocument(ProcessHistoryAggregationsDocument.Builder builder) {
    // If the documentId for the builder hasn't been set we should generate one based on the process model uuid and
    // timeBucket.
    this.documentId = builder.documentId != null ? builder.documentId : generateDocumentId(
        builder.processModelUuid,
        builder.timeBucket
    );
    this.processModelUuid = builder.processModelUuid;
    this.timeBucket = builder.timeBucket;
    this.startedInstancesCount = builder.startedInstancesCount;
    this.completedProcessInstances = builder.completedProcessInstances;
    this.requestedProcessInstances = builder.requestedProcessInstances;
    this.errorCount = builder.errorCount;
    this.totalProcessInstanceDurationMs = builder.totalProcessInstanceDurationMs;
    this.totalProcessWaitDurationMs = builder.totalProcessWaitDurationMs;
  }

  /**
   * Get updated aggregations from a new event, based on the existing aggregations.
   *
   * @param existingAggregations    Existing aggregations based off of older events with the same time bucket.
   * @param newAggregations         A new event's aggregations.
   * @return Updated and merged aggregations.
   */
  public static ProcessHistoryAggregationsDocument getUpdatedAggregationsWithNewEvent(
    ProcessHistoryAggregationsDocument existingAggregations,
    ProcessHistoryAggregation newAggregations) {
    // See if there are any other process instances for this process model and time bucket, if not then just use
    // the current event's aggregation data.
    return builderFromExistingAggregations(existingAggregations)
      .setProcessModelUuid(newAggregations.getProcessModelUuid())
      .setTimeBucket(newAggregations.getTimeBucket())
      .addToStartedInstancesCount(newAggregations.getStartedProcessInstances())
      .addToCompletedProcessInstances(newAggregations.getCompletedProcessInstances())
      .addToRequestedProcessInstances(newAggregations.getRequestedProcessInstances())
      .addToErrorCount(newAggregations.getErroredProcessInstances())
      .addToTotalProcessInstanceDurationMs(newAggregations.getTotalProcessInstanceDurationMs())
      .addToTotalProcessWaitDurationMs(newAggregations.getTotalProcessWaitDurationMs())
      .build();
  }

  /**
   * Generates the document id based on the process model uuid and the timeBucket.
   *
   * @param processModelUuid      Process model is a unique string identifier of a process model in the Appian engine.
   * @param timeBucket            The period of time for which the document summarizes process history information.
   * @return Document id for the processHistoryAggregations document.
   */
  static String generateDocumentId(String processModelUuid, Instant timeBucket) {
    // The id is the bucket's epoch millis, an underscore, then the uuid. For example, 3600000 and
    // "abc" give "3600000_abc". A null uuid is not rejected; it is concatenated as the text
    // "null".
    Objects.requireNonNull(timeBucket, "timeBucket must not be null");
    return timeBucket.toEpochMilli() + "_" + processModelUuid;
  }

  /**
   * @return The ProcessHistoryAggregations datatype.
   */
  public static Datatype getDatatype() {
    return DATATYPE;
  }

  /**
   * Returns the documentId for this aggregated document. A documentId is unique to every
   * process model across every time bucket.
   */
  public String getDocumentId() {
    return documentId;
  }

  /**
   * @return Process model uuid this aggregated document represents.
   */
  public String getProcessModelUuid() {
    return processModelUuid;
  }

  /**
   * @return The time bucket that this aggregated document represents.
   */
  public Instant getTimeBucket() {
    return timeBucket;
  }

  /**
   * Retrieves the amount of started processes for this time interval for the relevant processModelUuid.
   */
  public long getStartedInstancesCount() {
    return startedInstancesCount;
  }

  /**
   * Retrieves the amount of completed processes for this time interval for the relevant processModelUuid.
   */
  public long getCompletedProcessInstances() {
    return completedProcessInstances;
  }

  /**
   * Retrieves the amount of requested processes for this time interval for the relevant processModelUuid.
   */
  public long getRequestedProcessInstances() {
    return requestedProcessInstances;
  }

  /**
   * Get the number of errors that occurred for this process model's processes
   * in the summary bucket.
   */
  public long errorCount() {
    return errorCount;
  }

  /**
   * Gets the total duration in millis for all the process instances
   * for the relevant processModelUuid that occurred during the aggregated time bucket interval.
   */
  public long getTotalProcessInstanceDurationMs() {
    return totalProcessInstanceDurationMs;
  }

  /**
   * Gets the total wait duration in millis for the process instances of the
   * time interval and the relevant processModelUuid.
   */
  public long getTotalProcessWaitDurationMs() {
    return totalProcessWaitDurationMs;
  }

  /**
   * Compute average process duration in days, or null if no process completed.
   */
  public Double getAverageDurationDays() {
    // Returning null avoids dividing by zero when nothing completed.
    if (completedProcessInstances == 0L) {
      return null;
    } else {
      // Boxing to Double keeps the division in floating point. For example, 172800000 ms over 2
      // completed instances is 86400000 ms each, which is 1.0 day.
      return Double.valueOf(getTotalProcessInstanceDurationMs()) / completedProcessInstances / DAY_MILLI;
    }
  }

  /**
   * Each constant gives the record field name and its datatype id. Its ordinal is its slot in the
   * toTv/fromTv array.
   */
  public enum AggregationField {
    DOCUMENT_ID(AppianTypeLong.STRING),
    PROCESS_MODEL_UUID(AppianTypeLong.STRING),
    TIME_BUCKET(AppianTypeLong.TIMESTAMP),
    STARTED_INSTANCES_COUNT(AppianTypeLong.INTEGER),
    COMPLETED_INSTANCES_COUNT(AppianTypeLong.INTEGER),
    ERROR_COUNT(AppianTypeLong.INTEGER),
    TOTAL_DURATION_MS(AppianTypeLong.INTEGER),
    TOTAL_WAIT_DURATION_MS(AppianTypeLong.INTEGER),
    REQUESTED_INSTANCES_COUNT(AppianTypeLong.INTEGER);

    private final long datatypeId;

    AggregationField(long datatypeId) {
      this.datatypeId = datatypeId;
    }

    public long getDatatypeId() {
      return datatypeId;
    }

    /**
     * This is the key fromAggregatedTv looks up, so renaming a constant changes which map entry is
     * read.
     */
    public TypedValue nameAsTypedValue() {
      return TypedValues.tvString(name());
    }
  }

  /**
   * The int-typed fields are filled with boxed Long values, and fromTv casts them back to long.
   */
  public TypedValue toTv() {
    Object[] value = new Object[AggregationField.values().length];
    value[AggregationField.DOCUMENT_ID.ordinal()] = documentId;
    value[AggregationField.PROCESS_MODEL_UUID.ordinal()] = processModelUuid;
    // Timestamp.from throws NullPointerException if timeBucket is null.
    value[AggregationField.TIME_BUCKET.ordinal()] = Timestamp.from(timeBucket);
    value[AggregationField.STARTED_INSTANCES_COUNT.ordinal()] = startedInstancesCount;
    value[AggregationField.COMPLETED_INSTANCES_COUNT.ordinal()] = completedProcessInstances;
    value[AggregationField.ERROR_COUNT.ordinal()] = errorCount;
    value[AggregationField.TOTAL_DURATION_MS.ordinal()] = totalProcessInstanceDurationMs;
    value[AggregationField.TOTAL_WAIT_DURATION_MS.ordinal()] = totalProcessWaitDurationMs;
    value[AggregationField.REQUESTED_INSTANCES_COUNT.ordinal()] = requestedProcessInstances;
    return new TypedValue(DATATYPE.getId(), value);
  }

  public static ProcessHistoryAggregationsDocument fromTv(TypedValue processHistoryAggregationsTv) {
    // The array must have the toTv layout. A null or non-Long element in a count slot fails on the
    // long cast, and a null time bucket fails on toInstant.
    Object[] value = (Object[]) processHistoryAggregationsTv.getValue();

    String documentId = (String) value[AggregationField.DOCUMENT_ID.ordinal()];
    String processModelUuid = (String) value[AggregationField.PROCESS_MODEL_UUID.ordinal()];
    Instant timeBucket = ((Timestamp) value[AggregationField.TIME_BUCKET.ordinal()]).toInstant();
    long startedInstancesCount = (long) value[AggregationField.STARTED_INSTANCES_COUNT.ordinal()];
    long completedProcessInstances = (long) value[AggregationField.COMPLETED_INSTANCES_COUNT.ordinal()];
    long errorCount = (long) value[AggregationField.ERROR_COUNT.ordinal()];
    long totalProcessInstanceDurationMs = (long) value[AggregationField.TOTAL_DURATION_MS.ordinal()];
    long totalProcessWaitDurationMs = (long) value[AggregationField.TOTAL_WAIT_DURATION_MS.ordinal()];
    long requestedProcessInstances = (long) value[AggregationField.REQUESTED_INSTANCES_COUNT.ordinal()];

    // A fresh builder starts every count at zero, so each addTo call here just sets the stored
    // value.
    return builder()
      .setDocumentId(documentId)
      .setProcessModelUuid(processModelUuid)
      .setTimeBucket(timeBucket)
      .addToStartedInstancesCount(startedInstancesCount)
      .addToCompletedProcessInstances(completedProcessInstances)
      .addToErrorCount(errorCount)
      .addToTotalProcessInstanceDurationMs(totalProcessInstanceDurationMs)
      .addToTotalProcessWaitDurationMs(totalProcessWaitDurationMs)
      .addToRequestedProcessInstances(requestedProcessInstances)
      .build();
  }

  /**
   * Converts an aggregated typed value, a map keyed by field name, to a ProcessHistoryAggregationsDocument.
   */
  public static ProcessHistoryAggregationsDocument fromAggregatedTv(TypedValue aggregatedProcessHistoryAggregationsTv) {
    // This is an unchecked raw cast. Keys and values are TypedValues whose keys are the field
    // names as string typed values.
    ImmutableMap<TypedValue, TypedValue> value = (ImmutableMap) aggregatedProcessHistoryAggregationsTv.getValue();

    // Only the uuid may be absent and becomes null. Every count below uses get, so a missing count
    // entry throws NullPointerException.
    TypedValue processModelUuidTv = value.getOrDefault(AggregationField.PROCESS_MODEL_UUID.nameAsTypedValue(), null);
    String processModelUuid = processModelUuidTv == null ? null : (String) processModelUuidTv.getValue();
    long startedInstancesCount = (long) value.get(AggregationField.STARTED_INSTANCES_COUNT.nameAsTypedValue()).getValue();
    long completedProcessInstances = (long) value.get(AggregationField.COMPLETED_INSTANCES_COUNT.nameAsTypedValue()).getValue();
    long errorCount = (long) value.get(AggregationField.ERROR_COUNT.nameAsTypedValue()).getValue();
    long totalProcessInstanceDurationMs = (long) value.get(AggregationField.TOTAL_DURATION_MS.nameAsTypedValue()).getValue();
    long totalProcessWaitDurationMs = (long) value.get(AggregationField.TOTAL_WAIT_DURATION_MS.nameAsTypedValue()).getValue();
    long requestedProcessInstances = (long) value.get(AggregationField.REQUESTED_INSTANCES_COUNT.nameAsTypedValue()).getValue();

    // Because equals compares timeBucket, documents built here from the same map at different
    // moments are not equal.
    return builder()
        // time bucket and document id are filled with default values
        .setDocumentId("")
        .setProcessModelUuid(processModelUuid)
        .setTimeBucket(Instant.now())
        .addToStartedInstancesCount(startedInstancesCount)
        .addToCompletedProcessInstances(completedProcessInstances)
        .addToErrorCount(errorCount)
        .addToTotalProcessInstanceDurationMs(totalProcessInstanceDurationMs)
        .addToTotalProcessWaitDurationMs(totalProcessWaitDurationMs)
        .addToRequestedProcessInstances(requestedProcessInstances)
        .build();
  }

  /**
   * Equality covers all nine fields, including the derived documentId and the time bucket.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ProcessHistoryAggregationsDocument that = (ProcessHistoryAggregationsDocument) o;
    return Objects.equals(startedInstancesCount, that.startedInstancesCount) && Objects.equals(completedProcessInstances,
        that.completedProcessInstances) && Objects.equals(requestedProcessInstances, that.requestedProcessInstances) && Objects.equals(
        errorCount,
        that.errorCount
    ) && Objects.equals(totalProcessInstanceDurationMs, that.totalProcessInstanceDurationMs) && Objects.equals(
        totalProcessWaitDurationMs,
        that.totalProcessWaitDurationMs
    ) && Objects.equals(timeBucket, that.timeBucket) && Objects.equals(processModelUuid, that.processModelUuid) && Objects.equals(
        documentId,
        that.documentId
    );
  }

  @Override
  public int hashCode() {
    // This hashes the same nine fields that equals compares. Keep the two lists in step.
    return Objects.hash(
        documentId,
        processModelUuid,
        timeBucket,
        startedInstancesCount,
        completedProcessInstances,
        errorCount,
        requestedProcessInstances,
        totalProcessInstanceDurationMs,
        totalProcessWaitDurationMs
    );
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Only the counts of the existing document are copied. Its id, uuid and bucket are not, so the
   * merged document takes the new event's uuid and bucket and gets its id generated from them. A
   * null existing document means the sums start at zero.
   */
  private static Builder builderFromExistingAggregations(ProcessHistoryAggregationsDocument existingAggregations) {
    if (existingAggregations == null) {
      return builder();
    } else {
      return builder()
        .addToStartedInstancesCount(existingAggregations.getStartedInstancesCount())
        .addToCompletedProcessInstances(existingAggregations.getCompletedProcessInstances())
        .addToRequestedProcessInstances(existingAggregations.getRequestedProcessInstances())
        .addToErrorCount(existingAggregations.errorCount())
        .addToTotalProcessInstanceDurationMs(existingAggregations.getTotalProcessInstanceDurationMs())
        .addToTotalProcessWaitDurationMs(existingAggregations.getTotalProcessWaitDurationMs());
    }
  }

  /**
   * The set methods overwrite and the addTo methods accumulate, starting from zero. Sums use plain
   * long addition, so they wrap on overflow without an error.
   */
  public static final class Builder {
    private String documentId;
    private String processModelUuid;
    private Instant timeBucket;
    private long startedInstancesCount;
    private long completedProcessInstances;
    private long requestedProcessInstances;
    private long errorCount;
    private long totalProcessInstanceDurationMs;
    private long totalProcessWaitDurationMs;

    private Builder() {
    }

    public Builder setDocumentId(String documentId) {
      this.documentId = documentId;
      return this;
    }

    public Builder setProcessModelUuid(String processModelUuid) {
      this.processModelUuid = processModelUuid;
      return this;
    }

    public Builder setTimeBucket(Instant timeBucket) {
      this.timeBucket = timeBucket;
      return this;
    }

    public Builder addToStartedInstancesCount(long startedInstancesCount) {
      this.startedInstancesCount += startedInstancesCount;
      return this;
    }

    public Builder addToCompletedProcessInstances(long completedProcessInstances) {
      this.completedProcessInstances += completedProcessInstances;
      return this;
    }

    public Builder addToRequestedProcessInstances(long requestedProcessInstances) {
      this.requestedProcessInstances += requestedProcessInstances;
      return this;
    }

    public Builder addToErrorCount(long errorCount) {
      this.errorCount += errorCount;
      return this;
    }

    public Builder addToTotalProcessInstanceDurationMs(long totalProcessInstanceDurationMs) {
      this.totalProcessInstanceDurationMs += totalProcessInstanceDurationMs;
      return this;
    }

    public Builder addToTotalProcessWaitDurationMs(long totalProcessWaitDurationMs) {
      this.totalProcessWaitDurationMs += totalProcessWaitDurationMs;
      return this;
    }

    /**
     * The constructor copies every field, so the builder can keep being used after build without
     * changing documents already built.
     */
    public ProcessHistoryAggregationsDocument build() {
      return new ProcessHistoryAggregationsDocument(this);
    }
  }
}
