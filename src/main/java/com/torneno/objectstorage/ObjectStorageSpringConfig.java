package com.torneno.objectstorage;

import com.torneno.stubs.objectstorage.InMemoryObjectStorage;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The server's object storage client; here the in-memory stand-in of object storage (see README, "Stand-ins"). */
@Configuration
public class ObjectStorageSpringConfig {

  @Bean
  public ObjectStorageClientManager objectStorageClientManager() {
    // Objects live in this process's memory: not shared between servers and lost on restart.
    return new InMemoryObjectStorage();
  }
}
