package com.torneno.common.config;

import com.torneno.process.ProcessSpringConfig;
import com.torneno.spring.AppianCoreServicesSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The service manager: the product's services (imported), found by name through
 * {@code ServiceLocator} in the context that the {@link ApplicationContextHolder} bean keeps.
 */
@Configuration
@Import({AppianCoreServicesSpringConfig.class, ProcessSpringConfig.class})
public class ServiceManagerSpringConfig {

  @Bean
  public ApplicationContextHolder applicationContextHolder() {
    // Without this bean, or some other holder bean in a running context,
    // ApplicationContextHolder.getBean throws IllegalStateException.
    return new ApplicationContextHolder();
  }
}
