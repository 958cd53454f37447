/*
 * The stand-in servers' own certificates: ensure makes, with the JDK's keytool, a PKCS12 key store
 * holding a self-signed key for 127.0.0.1 (unless it exists), and beside it "<name>-trust.p12", a
 * trust store holding only that certificate, for a client's -Djavax.net.ssl.trustStore. Both use
 * the password "changeit".
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Certs {
  public static final String PASSWORD = "changeit";
  private Certs() {}

  public static Path trustStoreOf(Path keyStore) { return keyStore.resolveSibling(keyStore.getFileName().toString().replaceFirst("\\.p12$", "") + "-trust.p12"); }

  public static void ensure(Path keyStore) throws IOException, InterruptedException {
    if (Files.exists(keyStore)) return;
    if (keyStore.toAbsolutePath().getParent() != null) Files.createDirectories(keyStore.toAbsolutePath().getParent());
    Path cer = keyStore.resolveSibling(keyStore.getFileName() + ".cer"), trust = trustStoreOf(keyStore);
    Files.deleteIfExists(trust);
    keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
        "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650", "-keystore", keyStore.toString(), "-storetype", "PKCS12",
        "-storepass", PASSWORD, "-keypass", PASSWORD);
    keytool("-exportcert", "-alias", "server", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-file", cer.toString());
    keytool("-importcert", "-noprompt", "-alias", "server", "-file", cer.toString(), "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    Files.delete(cer);
  }
  private static void keytool(String... args) throws IOException, InterruptedException {
    List<String> cmd = new java.util.ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
  }

  /** A server-side TLS context over that key store. */
  public static SSLContext serverContext(Path keyStore) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keyStore.toFile())) { ks.load(in, PASSWORD.toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASSWORD.toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }
}
