package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.core.type.TypeCastException;
import com.torneno.expr.server.environment.epex.LargeActorStore;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;

import java.util.Objects;
import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Record read from the queue whose value is a data pointer. When the actor is found, the value is
 * replaced by the actor's JSON.
 */
public final class KafkaRecordReferenceImpl implements KafkaRecordReference {

  private final ConsumerRecord<String, String> consumerRecord;
  private final DataPointer dataPointer;
  private final long consumerPosition;

  private KafkaRecordReferenceImpl(
      ConsumerRecord<String, String> consumerRecord,
      DataPointer dataPointer,
      long consumerPosition) {
    this.consumerRecord = Objects.requireNonNull(consumerRecord);
    this.dataPointer = dataPointer;
    this.consumerPosition = consumerPosition;
  }

  /**
   * Never throws for bad JSON or a wrong type. A null value or a parse failure gives the original
   * record and no pointer. A missing actor gives the original record with the pointer. A found
   * actor gives a copied record with the actor JSON.
   */
  public static KafkaRecordReference of(
      ConsumerRecord<String, String> consumerRecord,
      LargeActorStore actorStore,
      long consumerPosition) {
    try {
      String json = consumerRecord.value();
      if (json == null) {
        // In this case we have no information to get an actor
        return new KafkaRecordReferenceImpl(consumerRecord, null, consumerPosition);
      }

      DataPointer pointer = DriverJsonValueTransformer.fromJson(Type.DATA_POINTER, json);
      Box<com.torneno.core.data.Record> request = actorStore.getActor(pointer);

      if (request.isNullOrEmpty()) {
        // In this case the actor has gone completely missing
        return new KafkaRecordReferenceImpl(consumerRecord, pointer, consumerPosition);
      }

      String actorJson =
          Type.ACTOR_REQUEST_EVAL.valueOf(request.open()).toJson();
      // Offset, partition and timestamp are kept, so commits and ordering still follow the
      // original record.
      return new KafkaRecordReferenceImpl(copyConsumerRecordWithValue(consumerRecord, actorJson), pointer, consumerPosition);
    } catch (JsonRuntimeException | TypeCastException e) {
      // If the actor is not valid json or is not of the right type, an exception will be thrown
      return new KafkaRecordReferenceImpl(consumerRecord, null, consumerPosition);
    }
  }

  // Original consumer record will have only the data pointer in the value field.  This method
  // Copies the consumer record and sets the value to the serialized actor.
  // All other fields are the same.
  static ConsumerRecord<String, String> copyConsumerRecordWithValue(ConsumerRecord<String, String> consumerRecord,
      String value) {
    // Serialized key and value sizes are copied as is, so they describe the pointer payload, not
    // the new value.
    return new ConsumerRecord<String, String>(consumerRecord.topic(),
        consumerRecord.partition(), consumerRecord.offset(),
        consumerRecord.timestamp(), consumerRecord.timestampType(),
        consumerRecord.serializedKeySize(), consumerRecord.serializedValueSize(),
        consumerRecord.key(), value, consumerRecord.headers(),
        consumerRecord.leaderEpoch());
  }

  @Override
  public ConsumerRecord<String, String> getRecord() {
    return consumerRecord;
  }

  @Override
  public Optional<DataPointer> getReference() {
    return Optional.ofNullable(dataPointer);
  }

  @Override
  public long getConsumerPosition() {
    return consumerPosition;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    KafkaRecordReference that = (KafkaRecordReference) o;
    // consumerPosition takes no part in equality or the hash.
    return Objects.equals(consumerRecord, that.getRecord()) && Objects.equals(Optional.ofNullable(dataPointer), that.getReference());
  }

  @Override
  public int hashCode() {
    // Hashing the raw pointer agrees with equals: equal Optionals hold equal pointers, and empty
    // matches null.
    return Objects.hash(consumerRecord, dataPointer);
  }

  @Override
  public String toString() {
    // Only the record is shown. This is the text used in initialization error messages.
    return consumerRecord.toString();
  }

}
