package com.torneno.security.auth;

import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.List;
import java.util.function.Supplier;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/** The Spring security context of the current thread: who the thread acts as. */
public final class SpringSecurityContextHelper {
  public static final String ADMINISTRATOR = ServiceContextFactory.ADMINISTRATOR;

  private SpringSecurityContextHelper() {}

  public static SecurityContext getSpringSecurityContext() {
    return SecurityContextHolder.getContext();
  }

  public static void setSpringSecurityContext(SecurityContext context) {
    // Null stands for no context: the thread's context is cleared rather than set to null.
    if (context == null) {
      SecurityContextHolder.clearContext();
    } else {
      SecurityContextHolder.setContext(context);
    }
  }

  /** Makes the thread act as the user; returns the context it acted in before. */
  public static SecurityContext setSpringSecurityContextLazy(String username) {
    // Spring returns an empty context when none is set, so there is always a context to restore.
    SecurityContext previous = SecurityContextHolder.getContext();
    SecurityContext context = SecurityContextHolder.createEmptyContext();
    // With authorities given, the token counts as authenticated. It carries no password.
    context.setAuthentication(new UsernamePasswordAuthenticationToken(username, null,
        List.of(new SimpleGrantedAuthority("ROLE_USER"))));
    SecurityContextHolder.setContext(context);
    return previous;
  }

  /** The user the thread acts as, or null. */
  public static String getCurrentUsername() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    return authentication == null ? null : authentication.getName();
  }

  /** Runs the work as the administrator, then acts as before. */
  public static <T> T runAsAdmin(Supplier<T> work) {
    // The context is restored in finally, so the thread acts as before even when the work throws.
    // Nested runs unwind in order.
    SecurityContext previous = setSpringSecurityContextLazy(ADMINISTRATOR);
    try {
      return work.get();
    } finally {
      setSpringSecurityContext(previous);
    }
  }

  public static void runAsAdmin(Runnable work) {
    // Null is returned only so that the Supplier form can be reused.
    runAsAdmin(() -> {
      work.run();
      return null;
    });
  }

  /** Work that may throw the product's checked exception. */
  @FunctionalInterface
  public interface AppianExceptionSupplier<T> {
    T get() throws AppianException;
  }

  public static <T> T runAsAdminWithAppianException(AppianExceptionSupplier<T> work) throws AppianException {
    // Same as runAsAdmin, for work whose checked exception must pass through to the caller.
    SecurityContext previous = setSpringSecurityContextLazy(ADMINISTRATOR);
    try {
      return work.get();
    } finally {
      setSpringSecurityContext(previous);
    }
  }

}
