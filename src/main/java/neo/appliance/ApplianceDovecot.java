/*
 * Starts and supervises a local Dovecot process that serves IMAPS on a private IPv4 address and
 * LMTP on a Unix socket under the working directory. apply checks prerequisites, writes a
 * generated config and an empty startup log, and stops any earlier process. It then launches the
 * new one and polls healthy until both listeners answer or the retry window ends. healthy connects
 * to the LMTP socket, then completes a TLS handshake on port 993 that trusts only the configured
 * certificate, and expects an IMAP greeting. The process field is the shared state: apply sets it,
 * close stops it and sets it to null, and healthy reports false while it is null.
 */
package neo.appliance;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/// Local-only Dovecot 2.4 IMAP and LMTP process using separate storage.
final class ApplianceDovecot implements AutoCloseable {
   private static final int IMAPS_PORT = 993;
   /**
    * certificate, key and accounts are written into the generated config, so they must pass
    * configPath when render runs; certificate is also read by sslContext as the only trust anchor
    * for the health probe.
    */
   private final Path directory, executable, certificate, key, accounts;
   private final String bindAddress;
   /**
    * Null while no server runs; apply assigns it only after close has stopped the previous one.
    */
   private Process process;

   ApplianceDovecot(Path directory, Path executable, Path certificate, Path key, Path accounts, String address) {
      this.directory = directory; this.executable = executable; this.certificate = certificate; this.key = key;
      this.accounts = accounts;
      bindAddress = address;
   }

   /**
    * Returns true once healthy succeeds within 20 polls spaced 250 ms apart, which is about 5
    * seconds plus probe time. It returns false if the process exits early or the polls run out,
    * and in both cases the finally block stops the process. A failed prerequisite throws
    * IOException before anything starts, and a bad bind address throws IllegalArgumentException
    * from address().
    */
   boolean apply(String domain, String imapHost) throws IOException, InterruptedException {
      // A null interface means no local interface owns the bind address, so the server could not
      // listen on it.
      if (!Files.isExecutable(executable) || !Files.isReadable(certificate) || !Files.isReadable(key)
            || NetworkInterface.getByInetAddress(address()) == null || !validAccounts(domain)) {
         throw new IOException("Local Dovecot prerequisites are unavailable");
      }
      // The owner-only mode applies only when the directory is created here; an existing directory
      // keeps its mode.
      Files.createDirectories(directory, PosixFilePermissions.asFileAttribute(
            PosixFilePermissions.fromString("rwx------")));
      Path config = directory.resolve("dovecot.conf"), log = directory.resolve("startup.log");
      // render runs before close, so a path or address error surfaces while any previous server is
      // still running.
      ApplianceState.write(config, render(imapHost).getBytes(StandardCharsets.UTF_8));
      // The log is emptied and the new process output is appended to it, so it holds only this
      // start's output.
      ApplianceState.write(log, new byte[0]);
      // Stops the previous server so the new one can bind the same address and LMTP socket.
      close();
      // Checked after the old server stops and before a new one starts, so an interrupt here
      // leaves no process running.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      // -F keeps Dovecot in the foreground, so this Process handle tracks the server itself; -c
      // selects the generated config.
      process = new ProcessBuilder(executable.toString(), "-F", "-c", config.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()))
            .start();
      // Marks success for the finally block, which stops the process on every other exit,
      // including an InterruptedException from sleep.
      boolean ready = false;
      try {
         for (int i = 0; i < 20 && process.isAlive(); i++) {
            if (healthy(imapHost)) {
               ready = true;
               return true;
            }
            Thread.sleep(250);
         }
         return false;
      } finally {
         if (!ready) close();
      }
   }

   /**
    * Needs four things to pass: a live process, an accepted connection on run/lmtp, a TLS
    * handshake on the IMAPS port against the configured certificate and imapHost, and a greeting
    * whose first four bytes are "* OK". Any IOException or GeneralSecurityException yields false.
    */
   boolean healthy(String imapHost) {
      if (process == null || !process.isAlive()) return false;
      try (SocketChannel lmtp = SocketChannel.open(StandardProtocolFamily.UNIX)) {
         try (Socket imap = new Socket()) {
            // In non-blocking mode connect returns at once, and a pending connection gets one
            // finishConnect check, so the probe never waits on the LMTP socket.
            lmtp.configureBlocking(false);
            if (!lmtp.connect(UnixDomainSocketAddress.of(directory.resolve("run/lmtp")))
                  && !lmtp.finishConnect()) {
               return false;
            }
            // Connects to the bind address with a 500 ms limit rather than resolving imapHost, so
            // name resolution plays no part in the check.
            imap.connect(new InetSocketAddress(address(), IMAPS_PORT), 500);
            try (var socket = (SSLSocket) sslContext().getSocketFactory()
                  .createSocket(imap, imapHost, IMAPS_PORT, true)) {
               var parameters = socket.getSSLParameters();
               // The HTTPS algorithm makes the handshake also require that the certificate names
               // imapHost, not just that it is trusted.
               parameters.setEndpointIdentificationAlgorithm("HTTPS");
               socket.setSSLParameters(parameters);
               // Bounds the greeting read to 750 ms so a stalled server fails the check instead of
               // blocking.
               socket.setSoTimeout(750);
               socket.startHandshake();
               return Arrays.equals(socket.getInputStream().readNBytes(4),
                     "* OK".getBytes(StandardCharsets.UTF_8));
            }
         }
      } catch (IOException | GeneralSecurityException e) {
         return false;
      }
   }

   /**
    * Builds a TLS context whose only trust anchor is the first certificate in the certificate
    * file, so the probe accepts just a server presenting that certificate. checkValidity throws
    * for an expired or not-yet-valid certificate, which makes healthy return false.
    */
   private SSLContext sslContext() throws IOException, GeneralSecurityException {
      try (var input = Files.newInputStream(certificate)) {
         var factory = CertificateFactory.getInstance("X.509");
         var leaf = (X509Certificate) factory.generateCertificate(input);
         leaf.checkValidity();
         KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
         // Loading with null input creates an empty in-memory store.
         trust.load(null, null);
         trust.setCertificateEntry("dovecot", leaf);
         var manager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         manager.init(trust);
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, manager.getTrustManagers(), null);
         return context;
      }
   }

   private boolean validAccounts(String domain) throws IOException {
      if (!Files.isRegularFile(accounts) || Files.size(accounts) > 65536) return false;
      var users = Files.readAllLines(accounts, StandardCharsets.UTF_8).stream()
            .filter(line -> !line.isBlank() && !line.startsWith("#")).toList();
      // Pattern.quote makes the domain match literally, so its dots are not wildcards; the local
      // part is 1 to 64 characters.
      var pattern = "[a-z0-9][a-z0-9._+-]{0,63}@" + Pattern.quote(domain)
            + ":\\{(?:BLF-CRYPT|SHA512-CRYPT)\\}\\$[./A-Za-z0-9$=]+";
      // String.matches must cover the whole line, and an empty user list fails even though
      // allMatch would be true.
      return !users.isEmpty() && users.stream().allMatch(line -> line.matches(pattern));
   }

   /**
    * Fills the placeholders in order: hostname, run directory, state directory, listen address,
    * mailbox root, certificate, key, log file and accounts file. %%{user | lower} becomes %{user |
    * lower}, so each user's home is a lowercased directory under mailboxes. The plain imap
    * listener gets port 0, leaving TLS on 993. LMTP listens on a 0600 Unix socket at run/lmtp, the
    * path healthy connects to.
    */
   String render(String imapHost) {
      return ("""
            dovecot_config_version = 2.4.3
            dovecot_storage_version = 2.4.3
            hostname = %s
            base_dir = %s
            state_dir = %s
            protocols = imap lmtp
            listen = %s
            default_internal_user = _niloappliance
            default_login_user = _niloappliance
            default_internal_group = staff
            first_valid_uid = 400
            mail_uid = _niloappliance
            mail_gid = staff
            mail_driver = maildir
            mail_home = "%s/%%{user | lower}"
            mail_path = ~/Maildir
            ssl = required
            ssl_server_cert_file = %s
            ssl_server_key_file = %s
            log_path = %s
            passdb passwd-file {
              passwd_file_path = %s
            }
            userdb static {
            }
            service anvil {
              chroot =
            }
            service imap-login {
              chroot =
              inet_listener imap {
                port = 0
              }
              inet_listener imaps {
                port = 993
                ssl = yes
              }
            }
            service lmtp {
              chroot =
              unix_listener lmtp {
                mode = 0600
              }
            }
            """).formatted(imapHost, quoted(directory.resolve("run")), quoted(directory),
            address().getHostAddress(), configPath(directory.resolve("mailboxes")),
            quoted(certificate), quoted(key), quoted(directory.resolve("dovecot.log")),
            quoted(accounts));
   }

   /**
    * Parses bindAddress as a literal, with no DNS lookup, and accepts only site-local IPv4 (10/8,
    * 172.16/12, 192.168/16); IPv6 or public addresses throw IllegalArgumentException.
    */
   private InetAddress address() {
      var parsed = InetAddress.ofLiteral(bindAddress);
      if (parsed.getAddress().length != 4 || !parsed.isSiteLocalAddress()) {
         throw new IllegalArgumentException("Dovecot requires a private IPv4 bind address");
      }
      return parsed;
   }

   /**
    * configPath already excludes quotes and backslashes, so the wrapped value stays a single
    * quoted string.
    */
   private static String quoted(Path path) {
      return "\"" + configPath(path) + "\"";
   }

   /**
    * "/srv/app/dovecot" passes, while "relative/dir", "/" alone or "/srv/mail$x" throws
    * IllegalArgumentException.
    */
   private static String configPath(Path path) {
      String text = path.toString();
      if (!path.isAbsolute() || !text.matches("/[A-Za-z0-9 ./_-]+")) {
         throw new IllegalArgumentException("Invalid Dovecot path");
      }
      return text;
   }

   /**
    * Asks the process to terminate and waits up to 2 seconds, then kills it forcibly. If
    * interrupted while waiting, it kills the process and restores the interrupt flag. Later calls
    * do nothing once process is null.
    */
   @Override public void close() {
      if (process == null) return;
      process.destroy();
      try {
         if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
      } catch (InterruptedException e) {
         process.destroyForcibly();
         Thread.currentThread().interrupt();
      }
      process = null;
   }
}
