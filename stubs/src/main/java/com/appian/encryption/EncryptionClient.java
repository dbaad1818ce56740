package com.appian.encryption;

/**
 * Stand-in for the maker's KMS encryption client interface: encrypts and decrypts the bytes of
 * Kafka messages. {@link LocalKmsEncryptionClient} does it with a local key.
 */
public interface EncryptionClient {
  byte[] encrypt(byte[] bytes);

  byte[] decrypt(byte[] bytes);
}
