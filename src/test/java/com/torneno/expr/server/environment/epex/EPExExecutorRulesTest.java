/*
 * Unit checks, with no broker, for the shared queue that hands partitions and polled requests to
 * worker threads, for the timer parameter converters, for the stored timer schedule and for
 * process authorization. The queue tests build requests with polled, which fills in only the Kafka
 * record a request carries. They then call assign, putMessagesOnQueue and poll in that order,
 * since a request is refused unless its partition was assigned first. Timer and schedule checks
 * use fixed millisecond timestamps so results can be compared exactly. Only the delay check reads
 * the clock, and it bounds the result by the times before and after the call.
 */
package com.torneno.expr.server.environment.epex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.events.timer.ParametersToRecurrence;
import com.torneno.expr.server.environment.epex.events.timer.ParametersToTimestamp;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAuthorizationException;
import com.torneno.expr.server.environment.epex.kafka.KafkaPartitionEvent;
import com.torneno.expr.server.environment.epex.kafka.KafkaPartitionEventType;
import com.torneno.expr.server.environment.epex.kafka.ModifyOffsetRequest;
import com.torneno.expr.server.environment.epex.kafka.PendingActorRequest;
import com.torneno.expr.server.environment.epex.kafka.SharedKafkaQueueImpl;
import com.torneno.expr.server.environment.epex.kafka.WorkerThreadIdentifier;
import com.torneno.expr.server.environment.epex.security.ProcessAction;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.timer.TimerSchedule;
import com.torneno.expr.server.environment.epex.timer.recurrence.RecurrenceToTimestamp;
import com.torneno.services.ServiceContextFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

/** The rules the executor's pool and its timers rest on, without the hosts. */
class EPExExecutorRulesTest {
  /**
   * The queue is built with these as its main and side-effect topic names, and polled records
   * carry the same strings, so a record's topic is what tells the queue which kind of request it
   * is.
   */
  private static final String MAIN = "main";
  private static final String SIDE_EFFECTS = "sideeffects";

  /** A polled request of the record: only its record matters to the shared queue. */
  private static PendingActorRequest polled(String topic, int partition, long offset) {
    // Null key and a "{}" value; these tests read only the topic, partition and offset of the
    // record.
    ConsumerRecord<String, String> record = new ConsumerRecord<>(topic, partition, offset, null, "{}");
    return new PendingActorRequest() {
      public long getQueuedTime() {
        return 0;
      }

      public com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable getActorRequestEvaluable() {
        // Nothing in these tests evaluates a request, so no evaluable is supplied.
        return null;
      }

      public Collection<com.torneno.expr.server.environment.epex.kafka.InternalPrePredicate> getPrePredicates() {
        return List.of();
      }

      public Optional<com.torneno.expr.server.environment.epex.kafka.KafkaRecordReference> getKafkaReference() {
        return Optional.of(new com.torneno.expr.server.environment.epex.kafka.KafkaRecordReference() {
          public ConsumerRecord<String, String> getRecord() {
            return record;
          }

          public Optional<com.torneno.core.expr.portable.dataprotocol.DataPointer> getReference() {
            return Optional.empty();
          }

          public long getConsumerPosition() {
            // The consumer position after taking this record is the next offset to read, e.g.
            // offset 5 gives 6.
            return offset + 1;
          }
        });
      }
    };
  }

  @Test
  void partitionsGoToTheLeastBusyWorkerWhichTakesTheirSideEffectsBeforeTheirMainRequests() {
    WorkerThreadIdentifier first = new WorkerThreadIdentifier(0);
    WorkerThreadIdentifier second = new WorkerThreadIdentifier(1);
    SharedKafkaQueueImpl queue = new SharedKafkaQueueImpl(MAIN, SIDE_EFFECTS, List.of(first, second), 10);
    // Each assignment queues an ASSIGNMENT event for the worker it picks; the loop below drains
    // each worker's events to learn which worker owns which partition.
    queue.assign(0);
    queue.assign(1);
    queue.assign(2);
    Map<Integer, WorkerThreadIdentifier> owners = new HashMap<>();
    for (WorkerThreadIdentifier worker : List.of(first, second)) {
      for (KafkaPartitionEvent event : queue.getPartitionEvents(worker)) {
        assertEquals(KafkaPartitionEventType.ASSIGNMENT, event.eventType());
        owners.put(event.topicPartition().partition(), worker);
      }
    }
    // the second partition goes to the worker without one, the third to either (each then runs one or two)
    assertEquals(3, owners.size());
    // Partitions 0 and 1 must land on different workers, because the second assignment goes to the
    // worker that still has none.
    assertTrue(!owners.get(0).equals(owners.get(1)));

    WorkerThreadIdentifier owner = owners.get(1);
    // Both requests belong to partition 1: a main request at offset 5, put first, and a
    // side-effect request at offset 3.
    queue.putMessagesOnQueue(List.of(polled(MAIN, 1, 5), polled(SIDE_EFFECTS, 1, 3)));
    // Although the main request was put first, the owner's first poll returns only the side-effect
    // request, and its next poll returns the main one.
    assertEquals(List.of(SIDE_EFFECTS), topics(queue.poll(owner)));
    assertEquals(List.of(MAIN), topics(queue.poll(owner)));
    // The other worker owns no request of partition 1, so its poll is empty.
    assertTrue(queue.poll(owners.get(0)).isEmpty());
    // a request of a partition that no worker runs is refused
    assertThrows(RuntimeException.class, () -> queue.putMessagesOnQueue(List.of(polled(MAIN, 9, 0))));
    // a side-effect partition that never had a request is removed like an emptied one
    queue.removeSideEffectPartition(2);
  }

  private static List<String> topics(Collection<PendingActorRequest> requests) {
    // Keeps poll order; orElseThrow fails the test if a request has no Kafka record.
    return requests.stream().map(request -> request.getKafkaRecord().orElseThrow().topic()).toList();
  }

  @Test
  void aFailedTransactionsPartitionHandsOutNothingUntilThePollerMovesItBack() {
    WorkerThreadIdentifier worker = new WorkerThreadIdentifier(0);
    SharedKafkaQueueImpl queue = new SharedKafkaQueueImpl(MAIN, SIDE_EFFECTS, List.of(worker), 10);
    queue.assign(0);
    // Two main requests of partition 0, at offsets 1 and 2, are queued before the reset request
    // arrives.
    queue.putMessagesOnQueue(List.of(polled(MAIN, 0, 1), polled(MAIN, 0, 2)));

    // The reset request for main partition 0 stands for a failed transaction on it; from here on
    // the partition hands out nothing.
    queue.putResetOffsetRequest(new ModifyOffsetRequest(new TopicPartition(MAIN, 0), null));
    // The request at offset 1, as the poller would fetch it again after the reset.
    queue.putMessagesOnQueue(List.of(polled(MAIN, 0, 1)));
    // While the reset request is pending, the worker gets none of the three queued requests.
    assertTrue(queue.poll(worker).isEmpty());
    // Taking the reset requests is the poller's step, and it returns the single request that was
    // put.
    assertEquals(1, queue.getResetOffsetRequests().size());
    // once the poller took the request, the requests polled again run
    assertEquals(1, queue.poll(worker).size());
    // Taking the requests empties the list, and the earlier offsets 1 and 2 are not handed out
    // again: only one request came back.
    assertTrue(queue.getResetOffsetRequests().isEmpty());
  }

  @Test
  void aTimerFiresAfterItsDelayOrAtItsTimeAndRecursUntilItsEnd() {
    Map<String, Value> typeMap = new HashMap<>();
    // Clock read before the call gives the lower bound for the fire time; the read after the call
    // gives the upper bound.
    long before = System.currentTimeMillis();
    // A 30-second delay yields now plus 30000 ms, and the type map gains delayTimeInSeconds with
    // the value given.
    long fires = ParametersToTimestamp.calculateDelayAndPopulateTypeMap(
        ImmutableDictionary.of("delayTimeInSeconds", Type.INTEGER.valueOf(30)), typeMap).orElseThrow().getTime();
    assertTrue(fires >= before + 30_000 && fires <= System.currentTimeMillis() + 30_000);
    assertEquals(30, typeMap.get("delayTimeInSeconds").getValue());
    // An absolute delayUntil of 1,000,000 ms is returned unchanged.
    assertEquals(1_000_000L, ParametersToTimestamp.calculateDelayAndPopulateTypeMap(ImmutableDictionary.of(
        "delayUntil", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(1_000_000L))), new HashMap<>()).orElseThrow().getTime());
    // With neither a delay nor a time there is no timestamp at all.
    assertTrue(ParametersToTimestamp.calculateDelayAndPopulateTypeMap(ImmutableDictionary.empty(), new HashMap<>()).isEmpty());

    Map<String, Value> recurring = new HashMap<>();
    // Every 60 s until 200,000 ms; the parameters are copied into the map that
    // recurrenceToTimestamp reads.
    ParametersToRecurrence.getRecurrenceParamsAndPopulateTypeMap(ImmutableDictionary.of("recurring", Value.TRUE,
        "recurrenceIntervalSeconds", Type.INTEGER.valueOf(60),
        "recurrenceEndTime", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(200_000L))), recurring);
    // Last fire at 100,000 ms gives a next fire at 100,000 + 60,000 = 160,000, still before the
    // end at 200,000.
    recurring.put("delayUntil", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(100_000L)));
    assertEquals(160_000L, RecurrenceToTimestamp.recurrenceToTimestamp(ImmutableDictionary.of(recurring)).orElseThrow().getTime());
    // From 160,000 the next fire would be 220,000, past the end at 200,000, so there is none.
    recurring.put("delayUntil", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(160_000L)));
    assertTrue(RecurrenceToTimestamp.recurrenceToTimestamp(ImmutableDictionary.of(recurring)).isEmpty());
  }

  @Test
  void aStoredTimerIsReadBackFromItsKeyInItsPartitionsScope() {
    // Partition 3, an instance id, a fire time of 123,456 ms and the key of the event
    // configuration.
    TimerSchedule schedule = new TimerSchedule(3, "instance-1", 123_456L, DataProtocolKey.fromString("<scope>event!config"));
    // The key's scope is derived from the partition alone.
    assertEquals(TimerSchedule.scopeOf(3), schedule.key().getScope());
    // Writing the schedule to a value and reading it back under the same partition and key gives
    // an equal schedule.
    assertEquals(schedule, TimerSchedule.fromValue(3, schedule.key(), schedule.toValue()));
    // The same value under a different key is not read as a timer: fromValue returns null rather
    // than throwing.
    assertEquals(null, TimerSchedule.fromValue(3, DataProtocolKey.fromString("<scope>pv!other"), schedule.toValue()));
  }

  @Test
  void anAdministratorMayActOnTheProcessesOfAnyModelAnotherUserNotOnAModelNotDeployed() {
    // The administrator context passes for any model uuid, so this call must not throw.
    new ProcessAuthorizer().verifyAuthorizationGivenProcessModelUuid(
        ServiceContextFactory.getAdministratorServiceContext(), ProcessAction.STOP_AND_PAUSE, "any-model");
    // An ordinary user asking to view a model uuid that is not deployed is refused with the
    // autoscaled authorization exception.
    assertThrows(AutoscaledProcessAuthorizationException.class, () -> new ProcessAuthorizer()
        .verifyAuthorizationGivenProcessModelUuid(ServiceContextFactory.getServiceContext("jdoe"), ProcessAction.VIEW, "unknown"));
  }
}
