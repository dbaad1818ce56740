package com.torneno.common.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Hands the running Spring context to code that is not itself a bean. Registered as a bean, it
 * keeps the context that loaded it; when that context closes, the one it held before is held again.
 */
public class ApplicationContextHolder implements ApplicationContextAware, DisposableBean {
  /**
   * static, so one context is shared by every holder bean in the class loader, and by the static
   * getBean methods.
   */
  private static volatile ApplicationContext context;

  private ApplicationContext loaded;
  private ApplicationContext previous;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    // Contexts stack: a later context's holder hides the earlier one until that later context
    // closes.
    previous = context;
    loaded = applicationContext;
    context = applicationContext;
  }

  @Override
  public void destroy() {
    // The earlier context is restored only if no newer holder has taken over since. Closing
    // contexts out of order leaves the newest one held.
    if (context == loaded) {
      context = previous;
    }
  }

  public static <T> T getBean(Class<T> type) {
    if (context == null) {
      throw new IllegalStateException("No application context holds a " + type.getName());
    }
    return context.getBean(type);
  }

  /** The bean of the name. */
  public static Object getBean(String name) {
    if (context == null) {
      throw new IllegalStateException("No application context holds a bean " + name);
    }
    return context.getBean(name);
  }
}
