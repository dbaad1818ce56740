package com.torneno.expr.server.environment.epex.kafka;

/** The steps of an EPEx producer that can fail. */
public enum KafkaProducerFailureType {
  /**
   * One value per producer step, so a failure names the step where it happened.
   */
  INITIALIZE_TRANSACTIONS, TRANSACTION_BEGIN, UNRECOVERABLE, RECORD_METADATA, OFFSET_UPDATE, TRANSACTION_NOT_OPEN
}
