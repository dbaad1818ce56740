package com.torneno.process;

import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.stubs.process.InMemoryProcessDesignService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

/**
 * The services of the process design engine. The engine is another server; here its stand-in
 * answers, loaded from the data file of the setting {@code process-models.data}.
 */
@Configuration
public class ProcessSpringConfig {

  @Bean
  public ExtendedProcessDesignService extendedProcessDesignService(@Value("${process-models.data}") Resource data)
      throws IOException {
    // The data resource is handed over at bean creation; an IOException there fails the bean and
    // so the context's startup.
    return new InMemoryProcessDesignService(data);
  }
}
