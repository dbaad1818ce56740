package com.torneno.security.auth;

import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.function.Supplier;

/**
 * Runs work with the administrator's privileges. The engines' stand-ins take no per-call security
 * context: they answer as the settings' user (a system administrator in the shipped settings), so
 * the work runs as it is.
 */
public final class SpringSecurityContextHelper {
  private SpringSecurityContextHelper() {}

  /** Work that may throw the product's checked exception. */
  @FunctionalInterface
  public interface AppianExceptionSupplier<T> {
    T get() throws AppianException;
  }

  public static <T> T runAsAdmin(Supplier<T> work) {
    return work.get();
  }

  public static <T> T runAsAdminWithAppianException(AppianExceptionSupplier<T> work) throws AppianException {
    return work.get();
  }
}
