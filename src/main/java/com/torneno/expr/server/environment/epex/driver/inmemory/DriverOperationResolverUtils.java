/*
 * Maps the configured primary driver type to the matching driver-specific operation resolver,
 * built around the given driver. Both arguments are checked for null first, so a missing argument
 * fails here rather than inside a resolver.
 */
package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.PrimaryDriverType;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriverOperationResolver;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbOperationResolver;
import com.torneno.expr.server.environment.epex.driver.redis.RedisOperationResolver;

import java.util.Objects;

public final class DriverOperationResolverUtils {
  private DriverOperationResolverUtils(){}
  public static DriverOperationResolver fromDriverType(Driver driver, PrimaryDriverType driverType) {
    Objects.requireNonNull(driver);
    AbstractDriverOperationResolver resolver;
    switch (Objects.requireNonNull(driverType)) {
      case REDIS:
        resolver = new RedisOperationResolver(driver);
        break;
      // Both DynamoDB variants share one resolver type.
      case DYNAMODB:
      case LOCAL_DYNAMODB:
        resolver = new DynamoDbOperationResolver(driver);
        break;
      default:
        // Any other enum constant is rejected by throwing an error instead of returning null.
        throw new IncompatibleClassChangeError();
    }
    return resolver;
  }
}
