/*
 * Drives the admin lifecycle of ApplianceManagement from end to end. The first test enrolls an
 * admin with the setup code that provision prints, then signs in by answering an Ed25519 challenge
 * over the HTTPS endpoint. The second test moves a password-only admin record to key sign-in
 * through direct dispatch calls. State lives in the JUnit temporary directory, and provision fills
 * it before any manager is built.
 */
package neo.appliance;

import static neo.appliance.ApplianceTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplianceManagementTest {
    @TempDir Path state;

    /** J4: setup and key sign-in over the HTTPS management endpoint. */
    @Test
    void enrollsAdminAndSignsInOverHttps() throws Exception {
        var code = provision(state);
        var cloud = new ApplianceCloud(state, "http://127.0.0.1:9", () -> false);
        var management = new ApplianceManagement(new ApplianceAccounts(state), cloud);
        // Port 0 is passed here, and every request is sent to the port that server.port() reports.
        try (var server = new ApplianceHttpsServer(state, management, cloud.origin(), 0)) {
            var client = insecureClient();
            var keys = keys();
            assertEquals("needsSetup", post(client, server.port(), ManagementProtocol.reply("status"))
                    .getAsJsonObject("status").get("state").getAsString());
            var enroll = new HashMap<String, Object>(Map.of("email", "Admin@Example.org ", "publicKey", publicKey(keys)));
            // A wrong code of the right length is rejected with invalidSetupCode before the real
            // code is tried.
            enroll.put("code", "0".repeat(64));
            assertEquals("invalidSetupCode", type(post(client, server.port(), ManagementProtocol.reply("enrollAdmin", enroll))));
            enroll.put("code", code);
            assertEquals("admin@example.org", post(client, server.port(), ManagementProtocol.reply("enrollAdmin", enroll))
                    .getAsJsonObject("admin").get("email").getAsString());
            var nonce = post(client, server.port(), ManagementProtocol.reply("challenge",
                    Map.of("publicKey", publicKey(keys), "operation", "signIn")))
                    .getAsJsonObject("challenge").get("nonce").getAsString();
            // The same signed verify request is posted twice: the first signs in, and the second
            // is refused with invalidCredentials, so each challenge nonce can be answered once.
            var verify = ManagementProtocol.reply("verify", Map.of("nonce", nonce, "signature", sign(keys, "signIn", nonce)));
            assertEquals("admin", type(post(client, server.port(), verify)));
            assertEquals("invalidCredentials", type(post(client, server.port(), verify)));
            assertEquals("ready", post(client, server.port(), ManagementProtocol.reply("status"))
                    .getAsJsonObject("status").get("state").getAsString());
        }
    }

    /** A password admin left by an earlier release moves to key sign-in with its password. */
    @Test
    void upgradesALegacyPasswordAdminToKeySignIn() throws Exception {
        provision(state);
        var salt = ApplianceCrypto.randomBytes();
        var encoder = Base64.getEncoder();
        // Writes an admin.json with only an id, an email, a salt and a password hash, and no
        // public key, which makes status report needsKeyUpgrade.
        Files.writeString(state.resolve("admin.json"), "{\"id\": \"" + UUID.randomUUID() + "\", \"email\": \"admin@example.org\","
                + " \"salt\": \"" + encoder.encodeToString(salt) + "\", \"passwordHash\": \""
                + encoder.encodeToString(ApplianceCrypto.passwordHash("correct horse", salt)) + "\"}");
        var management = new ApplianceManagement(new ApplianceAccounts(state), new ApplianceCloud(state, "http://127.0.0.1:9", () -> false));
        assertEquals("needsKeyUpgrade", management.dispatch(request("status", Map.of()))
                .getAsJsonObject("status").get("state").getAsString());
        var keys = keys();
        var upgrade = new HashMap<String, Object>(Map.of("email", "admin@example.org", "password", "wrong", "publicKey", publicKey(keys)));
        assertEquals("invalidCredentials", type(management.dispatch(request("upgradeAdmin", upgrade))));
        upgrade.put("password", "correct horse");
        // The right password sent straight after a wrong one gets busy, and the same request
        // succeeds after waiting just over a second, so a failed attempt holds off the next one
        // for about that long.
        assertEquals("busy", type(management.dispatch(request("upgradeAdmin", upgrade))));
        Thread.sleep(1100);
        assertEquals("admin", type(management.dispatch(request("upgradeAdmin", upgrade))));
        // The upgraded key now completes a signIn challenge, and any further upgrade is refused
        // with alreadySetUp.
        assertEquals("admin", type(management.dispatch(request("verify", signed(management, keys, "signIn")))));
        assertEquals("alreadySetUp", type(management.dispatch(request("upgradeAdmin", upgrade))));
    }
}
