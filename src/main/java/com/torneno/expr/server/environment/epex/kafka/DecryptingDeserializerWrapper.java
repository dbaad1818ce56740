package com.torneno.expr.server.environment.epex.kafka;

import com.appian.encryption.EncryptionClient;

import org.apache.kafka.common.serialization.Deserializer;

/**
 * A wrapper for a Kafka {@link Deserializer} which optionally adds decryption
 * abilities to the underlying deserialization functionality.
 */
@FunctionalInterface
public interface DecryptingDeserializerWrapper {

  /**
   * Wrap the provided {@link Deserializer} to add the ability to decrypt the
   * content received before deserializing it into an object of type {@code T}.
   * 
   * @param <T> The type the original {@link Deserializer} returns on
   *          deserialization
   * @param original The original {@link Deserializer} to wrap with the way to
   *          decrypt the content first.
   * @return The {@link Deserializer}, which will first decrypt the content
   *         before passing it to the original {@link Deserializer}.
   */
  <T> Deserializer<T> withDecryption(Deserializer<T> original);

  /**
   * Each deserializer built by this wrapper passes the raw bytes through the client's decrypt
   * first. The decrypted bytes and the unchanged topic then go to the original deserializer.
   */
  static DecryptingDeserializerWrapper createWrapper(EncryptionClient client) {
    return new DecryptingDeserializerWrapper() {
      @Override
      public <T> Deserializer<T> withDecryption(Deserializer<T> original) {
        return (topic, bytes) -> original.deserialize(topic, client.decrypt(bytes));
      }
    };
  }

  /**
   * No decryption is added. The original deserializer instance itself is returned, not a new
   * wrapper around it.
   */
  static DecryptingDeserializerWrapper identity() {
    return new DecryptingDeserializerWrapper() {
      @Override
      public <T> Deserializer<T> withDecryption(Deserializer<T> original) {
        return original;
      }
    };
  }
}
