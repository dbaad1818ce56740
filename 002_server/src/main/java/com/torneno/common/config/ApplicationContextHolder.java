package com.torneno.common.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Hands the running Spring context to code that is not itself a bean. Registered as a bean, it
 * keeps the context that loaded it.
 */
public class ApplicationContextHolder implements ApplicationContextAware {
  private static volatile ApplicationContext context;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    context = applicationContext;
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
