/*
 * Wraps a Kafka transactional producer that enqueues actor request records. A transaction counts
 * as open exactly when futureRecordMetadata is non-null: beginTransaction creates that list, each
 * send adds a future to it, and commit, abort and close set it back to null. The enqueue methods
 * begin a transaction if none is open. They turn each Record into JSON bytes, or into a data
 * pointer when the message reaches the configured size limit, in which case the actor goes to the
 * large actor store. Then they send the records. Commit waits on every send future and returns
 * their metadata together with the pointers recorded per topic partition. Exceptions during
 * enqueue abort the transaction, while Errors and fatal commit exceptions close the producer.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.LargeActorStore;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.logging.KafkaNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metrics.EPExKafkaMetricsCollector;
import com.torneno.expr.server.environment.epex.metrics.EPExKafkaMetricsCollector.KafkaOperationLabel;
import com.torneno.expr.server.environment.epex.services.exceptions.ActorRequestQueueRuntimeException;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingContext;
import com.torneno.tracing.allow.AllowedStringTags;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.OutOfOrderSequenceException;
import org.apache.kafka.common.errors.ProducerFencedException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.header.Header;
import org.apache.log4j.Logger;

/**
 * Implementation of Kafka transactional producer specifically for EPEx actor request enqueue
 */
public final class EPExKafkaProducerImpl implements EPExKafkaProducer {
  // Null fields are included in the serialized JSON
  private static final JsonContext JSON_CONTEXT = new JsonContext(
      new JsonContextBuilder().setSkipNullField(false));
  private static final Logger LOG = Logger.getLogger(EPExKafkaProducerImpl.class);
  /**
   * Number of initTransactions attempts made when it times out; any other exception ends
   * initialization at once.
   */
  private static final int RETRY_COUNT = 3;
  private static final EPExKafkaMetricsCollector METRICS = EPExKafkaMetricsCollector.METRICS;
  /**
   * Log message for a failed single-record enqueue; the multi-record path builds its message with
   * the real size.
   */
  private static final String ABORT_SIZE_1 = "Aborted enqueue of size [1]";

  private final Producer<String, SerializableObject> kafkaProducer;
  private final SafeTracer tracer;
  private final String producerId;
  private final LargeActorStore largeActorStore;
  /**
   * Pointers to oversized actors, keyed by topic partition. Entries are added only when an
   * explicit partition was given. The map is cleared on begin, at the end of commit, on abort and
   * on close.
   */
  private final Map<TopicPartition, List<DataPointer>> enqueuedPointers;
  private List<Future<RecordMetadata>> futureRecordMetadata = null;
  /**
   * Set by beginTransaction and read by elapsedTransactionTimeSec to record transaction duration
   * at commit and abort.
   */
  private long transactionStartTime;

  public static EPExKafkaProducerImpl create(
      String producerId,
      Producer<String, SerializableObject> kafkaProducer,
      SafeTracer tracer,
      LargeActorStore largeActorStore) {
    return new EPExKafkaProducerImpl(producerId, kafkaProducer, tracer, largeActorStore);
  }

  private EPExKafkaProducerImpl(
      String producerId,
      Producer<String, SerializableObject> kafkaProducer,
      SafeTracer tracer,
      LargeActorStore largeActorStore) {
    this.producerId = Objects.requireNonNull(producerId);
    this.kafkaProducer = Objects.requireNonNull(kafkaProducer);
    this.tracer = Objects.requireNonNull(tracer);
    this.largeActorStore = Objects.requireNonNull(largeActorStore);
    this.enqueuedPointers = new HashMap<>();
    // Initialization runs in the constructor, so a created instance already has transactions set
    // up; if that fails, creation throws.
    internalInit(kafkaProducer);
  }

  private Producer<String, SerializableObject> getProducer() {
    return this.kafkaProducer;
  }

  /**
   * initTransactions required "Needs to be called before any other methods when the transactional.id is set in the configuration."
   */
  private void internalInit(Producer<String, SerializableObject> producer) {
    // Holds the last timeout and is reset on success, so a non-null value after the loop means
    // every attempt timed out. For example, timeouts on attempts 1 and 2 followed by success on
    // attempt 3 leave it null, and nothing is thrown.
    TimeoutException timeoutExceptionRethrow = null;
    for (int i = 0; i < RETRY_COUNT; i++) {
      try (CloseableSpan span = tracer.createCloseableSpan("epexKafkaProducerInitTxns")) {
        // tag the producerId into this initTransactions span
        tracer.setTag(AllowedStringTags.epexProducerId, this.producerId);
        producer.initTransactions();
        String message =
            "Transactional producer initialized " + " with ID " + producerId;
        LOG.info(message);
        KafkaNonSensitiveLogger.nsInfoKafkaProducerEvent(KafkaProducerInfoEventType.PRODUCER_INITIALIZED, this);
        timeoutExceptionRethrow = null;
        break;
      } catch (TimeoutException e) {
        String message = "Retry [" + (i + 1) + " of " + RETRY_COUNT + "]";
        EPExTracingUtils.logAndAddToTrace(LOG, message, e);
        KafkaNonSensitiveLogger.nsErrorKafkaProducerInitializeRetry(i + 1, RETRY_COUNT, e);
        timeoutExceptionRethrow = e;

      } catch (Exception e) {
        // any other failure is not retried
        String message = "Could not initialize transactions for producer " + producerId;
        EPExTracingUtils.logAndAddToTrace(LOG, message, e);
        KafkaNonSensitiveLogger.nsErrorKafkaProducerFailure(KafkaProducerFailureType.INITIALIZE_TRANSACTIONS, this, e);
        throw e;
      }
    }
    if (timeoutExceptionRethrow != null) {
      String message =
          "Could not initialize Kafka transactions; is it enabled on the broker?";
      LOG.error(message, timeoutExceptionRethrow);
      KafkaNonSensitiveLogger.nsErrorKafkaProducerInitializeFailure(timeoutExceptionRethrow);
      throw timeoutExceptionRethrow;
    }
  }

  /**
   * Begins a new transaction. The transaction should start as soon as any values should be
   * buffered before sending on to Kafka. No buffered values should be sent before calling this.
   */
  @Override
  public void beginTransaction() {
    // A second begin without an intervening commit or abort fails here, before any Kafka call.
    if (isInTransaction()) {
      throw new IllegalStateException("Tried to start kafka transaction while existing transaction ongoing");
    }
    // The clock starts before the broker call, so the recorded transaction time includes begin
    // latency.
    transactionStartTime = System.currentTimeMillis();
    try (CloseableSpan span = tracer.createCloseableSpan("epexKafkaBeginTransaction")) {
      tracer.setTag(AllowedStringTags.epexProducerId, this.producerId);
      Stopwatch stopwatch = new Stopwatch();
      getProducer().beginTransaction();
      METRICS.recordOperation(stopwatch, KafkaOperationLabel.BEGIN);
    } catch (Exception e) {
      String message =
          "Failed to begin transaction for producer with transactional ID " + producerId;
      EPExTracingUtils.logAndAddToTrace(LOG, message, e);
      KafkaNonSensitiveLogger.nsErrorKafkaProducerFailure(KafkaProducerFailureType.TRANSACTION_BEGIN, this, e);
      throw e;
    }
    // Transaction state is created only after the Kafka begin succeeds. A failed begin therefore
    // leaves isInTransaction false.
    futureRecordMetadata = new ArrayList<>();
    enqueuedPointers.clear();
  }

  /**
   * Commits the ongoing transaction and returns the metadata of the records sent in it, along
   * with the pointers to any actors stored in the large actor store.
   *
   * @throws Exception
   *     on unexpected and unrecoverable errors with the producer or during the transaction
   */
  @Override
  public CommittedKafkaRecordsMetadata commit() {
    if (!isInTransaction()) {
      throw new IllegalStateException("Must begin kafka transaction (send records or commit offsets) before committing");
    }
    try (CloseableSpan span = tracer.createCloseableSpan("epexKafkaCommitTransaction")) {
      tracer.setTag(AllowedStringTags.epexProducerId, this.producerId);
      Stopwatch stopwatch = new Stopwatch();
      getProducer().commitTransaction();
      METRICS.recordOperation(stopwatch, KafkaOperationLabel.COMMIT);

    } catch (ProducerFencedException | OutOfOrderSequenceException
             | AuthorizationException e) {
      // These are unrecoverable exceptions indicating an issue with producer
      // misconfiguration, all
      // unsent data should be considered invalid and the producer should be closed.
      String message =
          "Unrecoverable error indicating the producer is misconfigured, closing kafka producer "
              + producerId;
      EPExTracingUtils.logAndAddToTrace(LOG, message, e);
      KafkaNonSensitiveLogger.nsErrorKafkaProducerFailure(KafkaProducerFailureType.UNRECOVERABLE, this, e);
      close();
      checkForFencedProducer(e);
      throw e;

    }
    // Runs only after a successful commit. Futures are read in send order, so the metadata array
    // lines up with the order in which records were enqueued.
    try (CloseableSpan span = tracer.createDebugCloseableSpan(
        "epexKafkaCommitTransactionResult", TracingContext.AUTOSCALE.getConfigName())) {
      RecordMetadata[] recordMetadata =
          futureRecordMetadata.stream().map(future -> {
            try {
              tracer.setTagDebug(AllowedStringTags.epexProducerId, this.producerId);
              return future.get();
            } catch (InterruptedException | ExecutionException e) {
              String message =
                  "Error retrieving record metadata after commit for producer " + producerId;
              EPExTracingUtils.logAndAddToTrace(LOG, message, e);
              KafkaNonSensitiveLogger.nsErrorKafkaProducerFailure(KafkaProducerFailureType.RECORD_METADATA, this, e);
              // A failure on any one future ends the stream with a RuntimeException. The finally
              // still clears the pointers, but futureRecordMetadata is not reset on this path.
              throw new RuntimeException(e);
            }
          }).toArray(RecordMetadata[]::new);
      tracer.setTagDebug("resultCount", recordMetadata.length);
      METRICS.kafkaTransactions.observe(elapsedTransactionTimeSec());
      // Cleared only after every future has produced metadata, which closes the transaction for
      // the next begin.
      this.futureRecordMetadata = null;
      // Map.copyOf is taken before the finally clears the map, so the result keeps its entries.
      // The lists it holds stay intact, because clear only drops map entries and later pointers go
      // into new lists made by computeIfAbsent.
      return new CommittedKafkaRecordsMetadata(List.of(recordMetadata),
          Map.copyOf(this.enqueuedPointers));
    } finally {
      this.enqueuedPointers.clear();
    }
  }

  /**
   * Aborts the ongoing transaction and discards its outstanding messages and offsets; the
   * producer itself stays open.
   */
  private void abort() {
    // Private and strict; callers check isInTransaction first so that a second abort does not
    // throw.
    if (!isInTransaction()) {
      throw new IllegalStateException("Must begin kafka transaction before aborting");
    }
    try (CloseableSpan span = tracer.createCloseableSpan("epexKafkaAbortTransaction")) {
      tracer.setTag(AllowedStringTags.epexProducerId, this.producerId);
      Stopwatch stopwatch = new Stopwatch();
      getProducer().abortTransaction();
      METRICS.recordOperation(stopwatch, KafkaOperationLabel.ABORT);
    } catch (Exception exception) {
      // Exceptions from abortTransaction are logged but not rethrown. Local state is reset either
      // way, and the caller's original exception is the one that propagates.
      EPExTracingUtils.logAndAddToTrace(LOG, "Exception while aborting transaction", exception);
      checkForFencedProducer(exception);
    }
    // The producer is not closed here; only the transaction state is reset
    METRICS.kafkaTransactions.observe(elapsedTransactionTimeSec());
    METRICS.kafkaTransactionErrors.inc();
    this.futureRecordMetadata = null;
    enqueuedPointers.clear();
  }

  private boolean isInTransaction() {
    return futureRecordMetadata != null;
  }

  /**
   * Sends uncommitted offsets to the producer as part of the ongoing transaction.
   *
   * On failure the transaction is aborted and an {@link AutoscaledProcessRuntimeException} is
   * thrown.
   *
   * @param offsets
   *     the uncommited offsets to commit
   */
  @Override
  public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets,
      ConsumerGroupMetadata groupMetadata) {
    // Unlike the enqueue methods, this does not start a transaction on its own.
    if (!isInTransaction()) {
      throw new IllegalStateException("Must begin kafka transaction before sending offsets " + offsets);
    }
    try (CloseableSpan span = tracer.createCloseableSpan("epexKafkaOffset")) {
      tracer.setTag(AllowedStringTags.epexProducerId, this.producerId);
      Stopwatch stopwatch = new Stopwatch();
      getProducer()
          .sendOffsetsToTransaction(offsets, groupMetadata);
      METRICS.recordOperation(stopwatch, KafkaOperationLabel.SEND_OFFSETS);
    } catch (Exception exception) {
      String message =
          "Error sending offset to transaction for producer " + producerId + " with metadata "
              + groupMetadata;
      EPExTracingUtils.logAndAddToTrace(LOG, message, exception);
      KafkaNonSensitiveLogger.nsErrorKafkaProducerFailure(KafkaProducerFailureType.OFFSET_UPDATE, this, exception);
      // The transaction is aborted before the failure is wrapped, and the original exception is
      // kept as the cause.
      abort();
      checkForFencedProducer(exception);
      throw new AutoscaledProcessRuntimeException(message, exception);
    }
  }

  /**
   * Closes the producer and clears any ongoing transaction state.
   */
  @Override
  public void close() {
    String message = "Closing transactional kafka producer " + producerId;
    LOG.info(message);
    KafkaNonSensitiveLogger.nsInfoKafkaProducerEvent(KafkaProducerInfoEventType.PRODUCER_CLOSED, this);
    // The Kafka client is closed without an explicit abortTransaction call; afterwards only the
    // local transaction state is cleared.
    try (CloseableSpan span = tracer.createCloseableSpan("epexKafkaProducerClosed")) {
      // tag the producerId into this close span
      tracer.setTag(AllowedStringTags.epexProducerId, this.producerId);
      getProducer().close();
    }
    futureRecordMetadata = null;
    enqueuedPointers.clear();
  }

  /**
   * Starts a transaction if one is not already active, enqueues the record, but does not
   * commit the transaction.
   *
   * @param actorRequestEvaluableRecord actor request value to submit for execution
   * @param topic topic to submit to
   * @return 1 (total enqueued)
   */
  public int enqueue(Record actorRequestEvaluableRecord, String topic) {
    // The record is converted before the transaction check in enqueueProducerRecord. With no open
    // transaction, a validation failure therefore throws without one being started; with an open
    // one, toProducerRecord aborts it.
    final ProducerRecord<String, SerializableObject> producerRecord =
        toProducerRecord(actorRequestEvaluableRecord, topic);
    return enqueueProducerRecord(producerRecord,
        KafkaOperationLabel.SEND, "epexKafkaSend");
  }

  /**
   * Send a record to the given topic with the given metadata key, value and headers
   * @param topic the topic to send the message to
   * @param metadataKey the metadata key
   * @param value the serializable object to be sent
   * @param headers the headers with the metadata
   * @return 1 (total enqueued)
   */
  @Override
  public int enqueueMetadataRecord(String topic, String metadataKey,
      SerializableObject value, Header... headers) {
    // Only the topic and value are required; metadataKey may be null. Headers are added in the
    // order given.
    final ProducerRecord<String, SerializableObject> metadataProducerRecord = new ProducerRecord<>(
        Objects.requireNonNull(topic), metadataKey, Objects.requireNonNull(value));
    Arrays.stream(headers).forEach(header -> metadataProducerRecord.headers().add(header));
    return enqueueProducerRecord(metadataProducerRecord,
        KafkaOperationLabel.METADATA_SEND, "epexKafkaMetadataSend");
  }

  /**
   * Shared single-record send path. An Error closes the producer, while an Exception only aborts
   * the transaction, so the producer can begin a new one later.
   */
  private int enqueueProducerRecord(final ProducerRecord<String,
          SerializableObject> producerRecord,
                                    final KafkaOperationLabel kafkaOperationLabel,
                                    final String traceLabel) {
    if (!isInTransaction()) {
      this.beginTransaction();
    }
    Objects.requireNonNull(producerRecord);

    final int size = 1; //one item to be enqueued
    try {
      try (CloseableSpan span = tracer.createDebugCloseableSpan(traceLabel,
              TracingContext.AUTOSCALE.getConfigName())) {
        tracer.setTag(AllowedStringTags.epexProducerId, this.producerId);
        Stopwatch stopwatch = new Stopwatch();
        // No callback is passed. The returned future is kept so that commit can collect the
        // record's metadata.
        Future<RecordMetadata> recordMetadataFuture = getProducer().send(producerRecord, null);
        METRICS.recordOperation(stopwatch, kafkaOperationLabel);
        futureRecordMetadata.add(recordMetadataFuture);
      }
    } catch (Error error) {
      EPExTracingUtils.logAndAddToTrace(LOG, ABORT_SIZE_1, error);
      KafkaNonSensitiveLogger.nsErrorKafkaProducerEnqueueAbort(this, size, error);
      this.close();
      throw error;

    } catch (Exception e) {
      EPExTracingUtils.logAndAddToTrace(LOG, ABORT_SIZE_1, e);
      KafkaNonSensitiveLogger.nsErrorKafkaProducerEnqueueAbort(this, size, e);
      abort();
      throw e;
    }
    return size;
  }

  /**
   * Converts a list of records to a list of Kafka ProducerRecords and sends them to Kafka;
   * this does not commit the transaction. Each input record is checked to be an actor request
   * and serialized as JSON.
   *
   * @param listOfActorRequestEvaluableRecord data to submit for execution
   *
   * @return count of data enqueued
   *
   * @exception NullPointerException If listOfActorRequestEvaluableRecord is null
   */
  @Override
  public int enqueue(final List<Record> listOfActorRequestEvaluableRecord, String topic) {
    // Every record is converted before any is sent, so one invalid record means none of the list
    // goes out.
    List<ProducerRecord<String, SerializableObject>> producerRecords =
        toProducerRecords(listOfActorRequestEvaluableRecord, topic);
    return enqueueProducerRecord(producerRecords);
  }

  @Override
  public int enqueueOnPartition(final List<Record> listOfActorRequestEvaluableRecord,
      String topic, Integer partition) {
    // The transaction begins before conversion because beginTransaction clears enqueuedPointers.
    // Beginning afterwards would erase the pointers that getProducerValue records for this
    // partition's oversized actors.
    if (!isInTransaction()) {
      this.beginTransaction();
    }
    List<ProducerRecord<String, SerializableObject>> producerRecords =
        toProducerRecords(listOfActorRequestEvaluableRecord, topic, partition);
    return enqueueProducerRecord(producerRecords);
  }

  @Override
  public void abortOngoingTransaction() {
    // With no open transaction, this only logs; it does not throw.
    if (!isInTransaction()) {
      String message =
          "Cannot abort kafka transaction for producer with ID " + producerId
              + " because no transaction is open";
      LOG.warn(message);
      KafkaNonSensitiveLogger.nsErrorKafkaProducerFailure(
          KafkaProducerFailureType.TRANSACTION_NOT_OPEN, this, null);
    } else {
      abort();
    }
  }

  public String getProducerId() {
    return producerId;
  }

  /**
   * An empty list still begins a transaction but sends nothing and returns 0. A single record goes
   * through the single-record path with the SEND label. For longer lists, a failure part-way
   * aborts the whole transaction: with 5 records and a failure on the 3rd, the two already sent
   * are discarded along with it.
   */
  private int enqueueProducerRecord(final List<ProducerRecord<String, SerializableObject>> listOfactorRequestEvaluableRecord) {
    if (!isInTransaction()) {
      this.beginTransaction();
    }

    final int size = listOfactorRequestEvaluableRecord.size();
    if (size == 0) {
      return size;

    } else if (size == 1) {
      return enqueueProducerRecord(listOfactorRequestEvaluableRecord.get(0),
          KafkaOperationLabel.SEND,
          "epexKafkaSend");
    } else {
      for (ProducerRecord<String, SerializableObject> producerRecord : listOfactorRequestEvaluableRecord) {
        try (CloseableSpan span = tracer.createDebugCloseableSpan("epexKafkaSend",
                TracingContext.AUTOSCALE.getConfigName())) {
          tracer.setTag(AllowedStringTags.epexProducerId, this.producerId);
          Stopwatch stopwatch = new Stopwatch();
          Future<RecordMetadata> recordMetadataFuture = getProducer().send(producerRecord, null);
          METRICS.recordOperation(stopwatch, KafkaOperationLabel.SEND);
          futureRecordMetadata.add(recordMetadataFuture);
        } catch (Error error) {
          String message = "Aborted enqueue of size [" + size + "]";
          EPExTracingUtils.logAndAddToTrace(LOG, message, error);
          KafkaNonSensitiveLogger.nsErrorKafkaProducerEnqueueAbort(this, size, error);
          this.close();
          throw error;

        } catch (Exception e) {
          String message = "Aborted enqueue of size [" + size + "]";
          EPExTracingUtils.logAndAddToTrace(LOG, message, e);
          KafkaNonSensitiveLogger.nsErrorKafkaProducerEnqueueAbort(this, size, e);
          abort();
          throw e;
        }
      }
      return size;
    }
  }

  /**
   * No partition is given, so the Kafka client picks one.
   */
  private ProducerRecord<String, SerializableObject> toProducerRecord(Record requestRecord, String topicname) {
    return toProducerRecord(requestRecord, topicname, null);
  }

  /**
   * Both record forms have a null key. The value is a lambda that supplies the prepared byte array
   * as the SerializableObject.
   */
  private ProducerRecord<String, SerializableObject> toProducerRecord(
      Record requestRecord, String topicname, Integer partition) {
    try {
      Objects.requireNonNull(requestRecord);
      Objects.requireNonNull(topicname);
      // Only ACTOR_REQUEST_EVAL records may be enqueued; any other type throws.
      if (Type.ACTOR_REQUEST_EVAL != requestRecord
          .getType()) { // only actor request records are enqueued
        throw new ActorRequestQueueRuntimeException(
            "listOfActorRequestEval element type [" + requestRecord.getType() + "] invalid for enqueue");
      }

      final byte[] value = getProducerValue(requestRecord, topicname, partition);
      if (partition == null) {
        return new ProducerRecord<>(topicname, () -> value);
      } else {
        return new ProducerRecord<>(topicname, partition, null, () -> value);
      }

    } catch (Exception e) {
      // Any failure, including the type check or serialization, aborts an open transaction before
      // rethrowing.
      if (this.isInTransaction()) {
        abort();
      }
      throw e;
    }
  }

  /**
   * Serializes with JSON_CONTEXT, which keeps null fields. If the estimated size reaches the
   * configured limit, the actor goes to the large actor store and a DATA_POINTER JSON is sent in
   * its place. The pointer is recorded for commit only when a partition is known. Because the
   * check uses >=, a message exactly at the limit is stored: with a limit of 1000, a 1-byte topic
   * and a 998-byte value, 998 + 1 + 1 = 1000, so the actor is stored.
   */
  private byte[] getProducerValue(Record requestRecord, String topicname, Integer partition) {
    // if record exceeds max size, store it in the large actor store and send a pointer instead
    final byte[] value = Type.ACTOR_REQUEST_EVAL.valueOf(requestRecord)
        .toJson(JSON_CONTEXT)
        .getBytes(StandardCharsets.UTF_8);
    final int messageSize = getMessagesSize(topicname, value);
    final int maxAllowedSize =
        ConfigurationFactory.getConfiguration(EPExConfiguration.class)
        .getKafkaMessageSizeLimitBytes();
    if (messageSize >= maxAllowedSize) {
      final DataPointer pointer = largeActorStore.storeActor(requestRecord);
      if (partition != null) {
        enqueuedPointers.computeIfAbsent(
            new TopicPartition(topicname, partition), p -> new ArrayList<>()).add(pointer);
      }
      return DriverJsonValueTransformer.toJson(Type.DATA_POINTER, pointer).getBytes(StandardCharsets.UTF_8);
    }
    return value;

  }

  /**
   * Counts the UTF-8 bytes of the topic name plus one byte on top of the value; the record's real
   * key is null. For example, topic "actors" (6 bytes) and a 100-byte value give 107.
   */
  private int getMessagesSize(final String topicname, final byte[] value) {
    final byte[] key = topicname.getBytes(StandardCharsets.UTF_8);
    return value.length + 1 + key.length;
  }

  private List<ProducerRecord<String, SerializableObject>> toProducerRecords(
      List<Record> records,
      String topicname) {
    return toProducerRecords(records, topicname, null);
  }

  /**
   * Conversion stops at the first invalid record, so nothing is returned for a partly valid list.
   */
  private List<ProducerRecord<String, SerializableObject>> toProducerRecords(
      List<Record> records,
      String topicname, Integer partition) {
    try {
      Objects.requireNonNull(records);
      Objects.requireNonNull(topicname);
      List<ProducerRecord<String, SerializableObject>> listOfProducerRecord =
          new ArrayList<>(records.size());
      for (Record actorRequestEval : records) {
        // create a value to be sent down kafka
        // this includes a small amount of validation
        final var producerRecord = this.toProducerRecord(actorRequestEval, topicname, partition);
        listOfProducerRecord.add(producerRecord);
      }

      return listOfProducerRecord;

    } catch (Exception e) {
      // toProducerRecord has already aborted on its own failure, which clears the transaction.
      // This check stops a second abort that would throw IllegalStateException.
      if (this.isInTransaction()) {
        abort();
      }
      throw e;
    }
  }

  /**
   * Only ProducerFencedException counts toward the fenced-producer metric.
   */
  private void checkForFencedProducer(Exception exception) {
    if (exception instanceof ProducerFencedException) {
      METRICS.recordProducerFenced();
    }
  }

  /**
   * Milliseconds since the last begin, converted to seconds; 2500 ms gives 2.5.
   */
  private double elapsedTransactionTimeSec() {
    return (System.currentTimeMillis() - transactionStartTime) / 1000.0;
  }
}
