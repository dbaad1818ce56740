/*
 * Stands in for the high-availability service when bulk cancellation is off: every status query
 * answers false, and enqueueing a cancel request or registering a primary callback throws
 * UnsupportedOperationException. A caller that skips the isEnabled or isEnabledAndPrimary check
 * therefore fails on those two calls instead of dropping the request.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.expr.server.environment.epex.services.BulkActionHAService;
import com.torneno.expr.server.environment.epex.services.BulkActionPrimaryCallBack;
import com.torneno.expr.server.environment.epex.services.BulkAutoscaleCancelRequest;

import org.springframework.stereotype.Component;

@Component(BulkActionHAServiceSpringConfig.BULK_ACTION_HA_SERVICE_BEAN_NAME)
public class DisabledBulkActionHAService implements BulkActionHAService {

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public boolean isPrimary() {
    return false;
  }

  @Override
  public boolean isEnabledAndPrimary() {
    return false;
  }

  @Override
  public void enqueueCancelRequest(BulkAutoscaleCancelRequest bulkCancelRequest) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void registerPrimaryNodeCallBack(BulkActionPrimaryCallBack onPrimaryCallBack) {
    throw new UnsupportedOperationException();
  }
}
