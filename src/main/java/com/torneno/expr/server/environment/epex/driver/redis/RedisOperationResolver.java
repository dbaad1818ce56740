/*
 * Supplies the Redis-specific steps for resolving queued driver operations. The pre- and
 * post-resolve hooks do nothing. Non-atomic upserts unwrap the operation's value and call the
 * driver's upsert, or upsertWithExpiration with the operation's delete config. Index operations go
 * to indexProcessProperties, which RedisDriver answers with UnsupportedOperationException.
 */
package com.torneno.expr.server.environment.epex.driver.redis;

import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriverOperationResolver;
import com.torneno.expr.server.environment.epex.driver.inmemory.DefaultDriverOperation;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverDeleteOperation;
import com.torneno.expr.server.environment.epex.driver.inmemory.IndexDriverOperation;

@Deprecated(since = "24.3")
public class RedisOperationResolver extends AbstractDriverOperationResolver {

  public RedisOperationResolver(Driver driver) {
    super(driver);
  }

  @Override
  protected void handlePreResolveActions() {
    // No methods that need to be called prior to resolving the operations for the RedisDriver
  }

  @Override
  protected <T> void handleNonAtomicUpsert(DataProtocolKey key, DefaultDriverOperation<T> operation) {
    // The unchecked cast relies on the value read with operation.getType() being of that same T.
    T value = (T) operation.getValue(operation.getType()).open();
    driver.upsert(key, operation.getType(), value);
  }

  @Override
  protected <T> void handleNonAtomicUpsertWithExpiration(DataProtocolKey key,
      DriverDeleteOperation<T> driverDeleteOperation) {
    T value = (T) driverDeleteOperation.getCachedValue(driverDeleteOperation.getType()).open();
    // The delete config is passed along, but RedisDriver's upsertWithExpirationImpl stores the
    // value without using it.
    driver.upsertWithExpiration(key, driverDeleteOperation.getType(), value, driverDeleteOperation.getDeleteConfig());
  }

  @Override
  protected void handleIndex(DataProtocolKey key, IndexDriverOperation indexDriverOperation) {
    // Forwards the index key unchanged to the driver.
    driver.indexProcessProperties(key, indexDriverOperation.getIndexKey());
  }

  @Override
  protected void handlePostResolveActions() {
    // No methods that need to be called after resolving the operations for the RedisDriver
  }

}
