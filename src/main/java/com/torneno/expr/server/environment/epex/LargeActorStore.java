package com.torneno.expr.server.environment.epex;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;

import java.util.List;

/**
 * Keeps the actor requests too large for a Kafka message; the message carries a pointer to the
 * stored actor instead.
 */
public interface LargeActorStore {
  /**
   * Returns the pointer that the Kafka message carries in place of the actor.
   */
  DataPointer storeActor(Record actor);

  /** The stored actor, empty when it is gone. */
  Box<Record> getActor(DataPointer dataPointer);

  void deleteActors(List<DataPointer> dataPointers);
}
