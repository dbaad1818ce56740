package com.appian.kafka;

import org.apache.kafka.common.serialization.Deserializer;

/**
 * Stand-in for the maker's deserializer of keys that are not read: always {@code null}.
 */
public class VoidDeserializer implements Deserializer<Void> {
  @Override
  public Void deserialize(String topic, byte[] data) {
    return null;
  }
}
