package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.AgentLocator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Provides utilities to handle the client keystore.
 */
public class KeyStores {

  private static final char[] keystorePassword = "<KEYSTORE_PASSWORD>".toCharArray();
  /**
   * Expected SHA-256 digest of the unlock key, 32 bytes; the key itself is not stored.
   */
  private static final byte[] keystoreDigest = new byte[]{(byte) 0xa7, (byte) 0xa5, 0x6b, (byte) 0xeb, (byte) 0xd5, (byte) 0xaa, (byte) 0xc7, 0x2a, (byte) 0xb0, (byte) 0x9a, (byte) 0xe2, (byte) 0xeb, (byte) 0xbd, (byte) 0xad, (byte) 0x91, (byte) 0xc1, 0x39, 0x3b, 0x5d, (byte) 0xa8, (byte) 0xee, (byte) 0xd3, (byte) 0xe3, (byte) 0x91, 0x56, (byte) 0xd8, (byte) 0xa6, (byte) 0xa6, 0x60, (byte) 0xe9, (byte) 0x89, 0x05,};
  /**
   * Exact byte size the bundled keystore must have; also used as the initial buffer capacity.
   */
  private static final int keystoreLength = 225869;

  /**
   * Loads keystore from the agent resources.
   *
   * @return Loaded keystore.
   */
  public static KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
    KeyStore keyStore = KeyStore.getInstance("jks");

    InputStream stream = null;
    try {
      // Resource path is the class name with dots turned into slashes, plus ".keystore".
      stream = AgentLocator.getResourceLoader().getAgentResourceAsStream(KeyStores.class.getName().replace('.', '/') + ".keystore");

      ByteArrayOutputStream out = new ByteArrayOutputStream(keystoreLength);
      IOUtils.copy(stream, out);

      // The whole content is read into memory so it can be checked before parsing.
      byte[] keystoreContent = out.toByteArray();

      // Verified before load, so a file that does not match is rejected without being parsed.
      verifyKeyStore(keystoreContent);

      keyStore.load(new ByteArrayInputStream(keystoreContent), keystorePassword);
    }
    finally {
      IOUtils.closeQuietly(stream);
    }

    return keyStore;
  }

  /**
   * Checks whether the SHA-256 digest of the configured unlock key matches the expected digest.
   *
   * @param agentConfig Agent configuration parameters.
   * @return true if the configured key is present and its digest matches.
   * @throws NoSuchAlgorithmException if SHA-256 isn't known to the current JVM.
   */
  public static boolean matchesSigningKey(AgentConfig agentConfig) throws NoSuchAlgorithmException {
    if (agentConfig.unlockDevOptions != null) {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      messageDigest.update(Utf8Codec.toUtf8Bytes(agentConfig.unlockDevOptions));
      // Arrays.equals also returns false when the lengths differ. A null unlock key returns false
      // below without hashing.
      return Arrays.equals(messageDigest.digest(), KeyStores.keystoreDigest);
    }
    return false;
  }

  /**
   * Verifies the keystore length and MD5 checksum to detect a tampered-with keystore.
   */
  private static void verifyKeyStore(byte[] keystoreContent) throws GeneralSecurityException {
    // Length is checked first, which rejects a mismatch before any hashing.
    if (keystoreContent.length != KeyStores.keystoreLength) {
      throw new KeyStoreException("Unexpected keystore length.");
    }

    MessageDigest messageDigest = MessageDigest.getInstance("MD5");

    byte[] hash = messageDigest.digest(keystoreContent);
    // Hex form of the digest, without leading zeros, compared as text.
    String current = new BigInteger(1, hash).toString(16);

    if (!"18412159e165d87cf87d335e0bb63aaf".equals(current)) {
      throw new KeyStoreException("Unexpected keystore signature.");
    }
  }
}
