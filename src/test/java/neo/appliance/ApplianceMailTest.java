/*
 * Checks three guards of mail hosting: which MailSetup records ApplianceMailHostingWorker.valid
 * accepts, which certificate paths and listen addresses ApplianceDovecot.render lets into its
 * configuration text, and whether ApplianceDovecot.apply stops before creating its mail directory
 * when an account lies outside the domain. Every ApplianceDovecot comes from the dovecot helper,
 * which roots each path in the JUnit temporary directory.
 */
package neo.appliance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that mail hosting (J18) rests on. */
class ApplianceMailTest {
    @TempDir Path directory;

    @Test
    void acceptsOnlyWellFormedSetups() {
        // A fresh random UUID serves as the well-formed revision, so the short r1 on the fourth
        // setup is the only broken field there.
        var revision = UUID.randomUUID().toString();
        assertTrue(ApplianceMailHostingWorker.valid(new ApplianceCloud.MailSetup(revision, "example.org", "mail.example.org", "READY")));
        // Each rejected setup differs from the accepted one in a single field: a host equal to the
        // domain, a status other than READY, a revision that is not a UUID, or an upper-case
        // letter in the host.
        assertFalse(ApplianceMailHostingWorker.valid(new ApplianceCloud.MailSetup(revision, "example.org", "example.org", "READY")));
        assertFalse(ApplianceMailHostingWorker.valid(new ApplianceCloud.MailSetup(revision, "example.org", "mail.example.org", "DONE")));
        assertFalse(ApplianceMailHostingWorker.valid(new ApplianceCloud.MailSetup("r1", "example.org", "mail.example.org", "READY")));
        assertFalse(ApplianceMailHostingWorker.valid(new ApplianceCloud.MailSetup(revision, "example.org", "Mail.example.org", "READY")));
    }

    @Test
    void rendersOnlySafePathsAndAPrivateAddress() {
        var certificate = directory.resolve("cert.pem");
        assertTrue(dovecot(certificate, "10.203.0.2").render("mail.example.org")
                .contains("ssl_server_cert_file = \"" + certificate + "\""));
        // A path holding a quote and a newline would close the quoted value and add a setting line
        // of its own, so render must throw instead of writing it.
        assertThrows(IllegalArgumentException.class,
                () -> dovecot(directory.resolve("cert\"\nssl = no"), "10.203.0.2").render("mail.example.org"));
        // The loopback address is refused, while the private address used above is accepted.
        assertThrows(IllegalArgumentException.class, () -> dovecot(certificate, "127.0.0.1").render("mail.example.org"));
    }

    @Test
    void refusesAccountsOutsideTheDomain() throws Exception {
        var certificate = Files.writeString(directory.resolve("cert.pem"), "certificate");
        Files.writeString(directory.resolve("key.pem"), "key");
        Files.writeString(directory.resolve("accounts"), "alice@example.org:{SHA512-CRYPT}$6$salt$hash\n"
                + "bob@example.net:{SHA512-CRYPT}$6$salt$hash\n");
        var dovecot = dovecot(certificate, "10.203.0.2");
        // The accounts file lists one address in another domain, so apply fails with IOException
        // and leaves no mail directory behind.
        assertThrows(IOException.class, () -> dovecot.apply("example.org", "mail.example.org"));
        assertFalse(Files.exists(directory.resolve("mail")));
    }

    private ApplianceDovecot dovecot(Path certificate, String address) {
        return new ApplianceDovecot(directory.resolve("mail"), Path.of("stubs/dovecot.py").toAbsolutePath(),
                certificate, directory.resolve("key.pem"), directory.resolve("accounts"), address);
    }
}
