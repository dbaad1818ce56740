package com.appian.encryption;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's KMS-backed encryption client: AES-GCM from the JDK with a local key
 * instead of a data key from KMS. A message is its 12-byte random IV followed by the cipher text
 * and tag. The key is the Base64 AES key given (16, 24 or 32 bytes), or, when none is given, a
 * key generated once per process (then only this process can read what it wrote).
 */
public final class LocalKmsEncryptionClient implements EncryptionClient {
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final SecretKey PROCESS_KEY = generateKey();

  private final SecretKey key;

  public LocalKmsEncryptionClient(String base64Key) {
    this.key = base64Key == null || base64Key.isBlank()
        ? PROCESS_KEY
        : new SecretKeySpec(Base64.getDecoder().decode(base64Key.trim()), "AES");
  }

  @Override
  public byte[] encrypt(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    byte[] iv = new byte[IV_BYTES];
    RANDOM.nextBytes(iv);
    try {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      byte[] cipherText = cipher.doFinal(bytes);
      return ByteBuffer.allocate(IV_BYTES + cipherText.length).put(iv).put(cipherText).array();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Could not encrypt", e);
    }
  }

  @Override
  public byte[] decrypt(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    if (bytes.length < IV_BYTES) {
      throw new IllegalArgumentException("Not an encrypted message: " + bytes.length + " bytes");
    }
    try {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
      return cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("Could not decrypt: wrong key or altered message", e);
    }
  }

  private static SecretKey generateKey() {
    try {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(256, RANDOM);
      return generator.generateKey();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Could not generate a key", e);
    }
  }
}
