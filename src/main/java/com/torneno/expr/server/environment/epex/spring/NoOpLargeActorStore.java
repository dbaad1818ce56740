/*
 * Implements LargeActorStore without any storage. Storing, reading and deleting actors each throw
 * UnsupportedOperationException, so any code path that reaches this store fails at its first call.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.expr.server.environment.epex.LargeActorStore;

import java.util.List;

record NoOpLargeActorStore() implements LargeActorStore {

  @Override
  public DataPointer storeActor(Record actor) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Box<Record> getActor(DataPointer dataPointer) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void deleteActors(List<DataPointer> dataPointers) {
    throw new UnsupportedOperationException();
  }
}
