package com.torneno.expr.server.environment.epex.kafka;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Identifies a worker thread of the executor's pool by its index. */
public record WorkerThreadIdentifier(int index) {

  /** The identifiers of a pool of the size: 0 to size - 1. */
  public static Collection<WorkerThreadIdentifier> getRangeOfWorkerThreadIdentifiers(int size) {
    // A negative size throws from ArrayList. A size of zero gives an empty collection.
    List<WorkerThreadIdentifier> identifiers = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      identifiers.add(new WorkerThreadIdentifier(i));
    }
    return identifiers;
  }

  @Override
  public String toString() {
    // This text is shown in logs and events. For example, index 3 prints worker-3.
    return "worker-" + index;
  }
}
