/*
 * Handles errors raised while turning polled Kafka records into actor requests, so that callers
 * can skip a bad record or rethrow a storage failure. Each handler writes the message to the log
 * and to the current trace, and also writes a non-sensitive log entry. The two skip handlers also
 * record an actor-preparation failure metric.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.exceptions.ActorReferenceException;
import com.torneno.expr.server.environment.epex.exceptions.ActorRequestEvaluableInitializationException;
import com.torneno.expr.server.environment.epex.exceptions.LargeActorStorageRuntimeException;
import com.torneno.expr.server.environment.epex.logging.ActorRequestEvaluableNonSensitiveLogger;
import com.torneno.expr.server.environment.epex.metrics.ServerActorRequestQueueMetricsCollectorImpl;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.log4j.Logger;

record ConsumerPollExceptionHandler() {
    private static final Logger LOG = Logger.getLogger(ConsumerPollExceptionHandler.class);

    /**
     * The record is skipped. The error is only logged, traced and counted.
     */
    void handleActorRequestEvaluableInitializationException(ActorRequestEvaluableInitializationException e) {
        String message = "Could not create actor request from kafka record; moving to next record without processing it";
        EPExTracingUtils.logAndAddToTrace(LOG, message, e);
        ActorRequestEvaluableNonSensitiveLogger.nsErrorActorRequestEvaluableInitializationFailed(e);
        ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorPreparationFailure();
    }

    void handleActorReferenceException(ActorReferenceException e, ConsumerRecord<String, String> kafkaRecord) {
        // The key is null when the exception does not carry one, and it is shown as null in the
        // message.
        DataProtocolKey key = e.key().orElse(null);
        String message = "Could not find valid actor reference from record %s with key %s; moving to next record without processing it".formatted(kafkaRecord, key);
        EPExTracingUtils.logAndAddToTrace(LOG, message, e);
        ActorRequestEvaluableNonSensitiveLogger.nsErrorInvalidActorRequestEvaluableReference(e, kafkaRecord, key);
        ServerActorRequestQueueMetricsCollectorImpl.METRICS_COLLECTOR.recordActorPreparationFailure();
    }

    /**
     * Logs the failure without recording a metric, then returns the same exception so that the
     * caller can throw it.
     */
    LargeActorStorageRuntimeException handleAndGetLargeActorStorageRuntimeException(LargeActorStorageRuntimeException e) {
        String message = "Could not fetch actor reference from storage";
        EPExTracingUtils.logAndAddToTrace(LOG, message, e);
        ActorRequestEvaluableNonSensitiveLogger.nsErrorFetchActorRequestEvaluableReference(e);
        return e;
    }
}
