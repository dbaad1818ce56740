/*
 * Creates a new InMemoryActorRequestQueueImpl on each call; the manager calls it once per newly
 * assigned partition.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.expr.server.environment.epex.services.InMemoryActorRequestQueue;

public class InMemoryActorRequestQueueFactory {
    public InMemoryActorRequestQueue create() {
        return new InMemoryActorRequestQueueImpl();
    }
}
