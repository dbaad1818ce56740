package com.torneno.expr.server.environment.epex.email;

import com.torneno.expr.server.environment.epex.aggregation.kafka.ProcessHistoryAggregation;

import java.time.Instant;

/**
 * DigestEmailDataStore is used to maintain an in-memory digest of potential error conditions to be communicated to end
 * users. Data which has been communicated to the end user is removed from the store.
 */
public interface DigestEmailDataStore {
  /**
   * If an entry exists for the process model UUID in the {@code aggregation}, update the instance with the new errors.
   * Otherwise, create a new entity in the digest data store for tracking future errors until email delivery.
   * @param aggregation contains data eligible for an addition to the {@code DigestEmailData}
   * @param now the time at which the {@code aggregation} was created
   */
  void upsertDigestEmailData(ProcessHistoryAggregation aggregation, Instant now);

  /**
   * The first entry from the underlying digest map which is not deferred at a given time is removed and returned
   * for communication to end users.
   *
   * @param now the time at which digest data should be removed if it should be consumed
   */
  DigestEmailData removeFirstNonDeferred(Instant now);

  /**
   * Flush all data from the underlying in-memory data store.
   */
  void clear();

  /**
   * Report metrics about this data store.
   */
  void reportMetrics();
}
