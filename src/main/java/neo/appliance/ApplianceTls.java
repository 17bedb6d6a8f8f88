/*
 * Builds a KeyManagerFactory for a TLS server from two files in one directory: a DER certificate
 * and a DER RSA private key. keyManager stores both under a single alias in an in-memory PKCS12
 * keystore and initialises the factory from it. rsaPrivateKey accepts PKCS#8 keys directly, and
 * retries a bare PKCS#1 key after wrapping it.
 */
package neo.appliance;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;

final class ApplianceTls {

  private static final byte[] RSA_KEY_ALGORITHM =
      HexFormat.of().parseHex("020100300d06092a864886f70d0101010500");

  private ApplianceTls() {
  }

  static KeyManagerFactory keyManager(Path directory) throws IOException, GeneralSecurityException {
    Certificate certificate;
    try (InputStream input = Files.newInputStream(directory.resolve("server.der"))) {
      certificate = CertificateFactory.getInstance("X.509").generateCertificate(input);
    }
    PrivateKey key = rsaPrivateKey(Files.readAllBytes(directory.resolve("server-key.der")));
    // The same empty password is used to load the store, set the key entry and init the factory;
    // init needs it to read the key back out.
    char[] password = new char[0];
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, password);
    keyStore.setKeyEntry("appliance", key, password, new Certificate[] {certificate});
    KeyManagerFactory manager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    manager.init(keyStore, password);
    return manager;
  }

  private static PrivateKey rsaPrivateKey(byte[] der) throws GeneralSecurityException {
    KeyFactory rsa = KeyFactory.getInstance("RSA");
    try {
      return rsa.generatePrivate(new PKCS8EncodedKeySpec(der));
    } catch (InvalidKeySpecException original) {
      // The wrapper always writes two-byte lengths after 0x82. Keys under 256 bytes, or too long
      // for the total to fit in 16 bits, therefore rethrow the first error. For example, a
      // 1190-byte key gives contentSize 18 + 4 + 1190 = 1212 and a 1216-byte buffer.
      if (der.length < 0x100 || der.length > 65_000) {
        throw original;
      }
      // Wrap a bare PKCS#1 RSA key in a PKCS#8 envelope
      int contentSize = RSA_KEY_ALGORITHM.length + 4 + der.length;
      byte[] pkcs8 = ByteBuffer.allocate(4 + contentSize)
          .put((byte) 0x30)
          .put((byte) 0x82)
          .putShort((short) contentSize)
          .put(RSA_KEY_ALGORITHM)
          .put((byte) 0x04)
          .put((byte) 0x82)
          .putShort((short) der.length)
          .put(der)
          .array();
      return rsa.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }
  }
}
