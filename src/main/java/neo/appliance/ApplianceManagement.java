/*
 * Routes management requests by operation name. The Cloud identity, session and member-enrollment
 * operations go through dispatchCloud after an account check, closeCloudSession acts on the shared
 * session registry, and every other operation goes to ApplianceAccounts. Checked failures are
 * turned into reply codes rather than propagated. The one ApplianceCloudSessions instance is
 * created here, handed to openSession, and exposed through cloudSessions() so other code uses the
 * same registry.
 */
package neo.appliance;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches management requests to the account and Cloud handlers.
 */
final class ApplianceManagement {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceManagement.class);

    private final ApplianceAccounts accounts;
    private final ApplianceCloud cloud;
    /**
     * Registry shared by openCloudSession, closeCloudSession and any code that obtains it through
     * cloudSessions().
     */
    private final ApplianceCloudSessions cloudSessions = new ApplianceCloudSessions();

    ApplianceManagement(ApplianceAccounts accounts, ApplianceCloud cloud) {
        this.accounts = accounts;
        this.cloud = cloud;
    }

    JsonObject dispatch(ManagementProtocol.Request request) {
        return switch (request.operation()) {
            case "verifyCloud", "openCloudSession", "startMember", "completeMember" ->
                    dispatchCloud(request);
            // Closing a session runs no credential check here; once close returns, the reply is
            // cloudSessionClosed.
            case "closeCloudSession" -> {
                cloudSessions.close(request.string("session"));
                yield ManagementProtocol.reply("cloudSessionClosed");
            }
            default -> {
                try {
                    // IO and security failures from account handling are logged and answered with
                    // "unavailable"; other runtime exceptions propagate to the caller.
                    yield accounts.handle(request);
                } catch (IOException | GeneralSecurityException e) {
                    LOG.error("Apply Appliance account operation fails [operation={}, outcome=unavailable]",
                            request.operation(), e);
                    yield ManagementProtocol.reply("unavailable");
                }
            }
        };
    }

    ApplianceCloudSessions cloudSessions() {
        return cloudSessions;
    }

    private JsonObject dispatchCloud(ManagementProtocol.Request request) {
        // Both operations pass the same credential check: openCloudSession needs the
        // "cloudSession" scope and verifyCloud needs "cloudIdentity". A null access answers
        // invalidCredentials without contacting the Cloud.
        if ("verifyCloud".equals(request.operation())
                || "openCloudSession".equals(request.operation())) {
            var write = "openCloudSession".equals(request.operation());
            var access = accounts.cloudAccess(request, write ? "cloudSession" : "cloudIdentity");
            if (access == null) return ManagementProtocol.reply("invalidCredentials");
            return cloudReply(() -> write
                    ? cloud.openSession(access.credential(), cloudSessions,
                            request.optionalString("organization"))
                    : cloud.identity(access.credential()));
        }
        var publicKey = request.data("publicKey");
        var verifier = request.string("verifier");
        var start = "startMember".equals(request.operation());
        // For member enrollment, the public key and verifier are checked locally before any Cloud
        // call; start selects the rule applied to startMember as opposed to completeMember.
        if (!accounts.canConnectMember(publicKey, verifier, start)) {
            return ManagementProtocol.reply("invalidCredentials");
        }
        if (start) return cloudReply(() -> cloud.startMember(publicKey, verifier));
        // Completion also needs the attempt id and the code, and passes accounts to the Cloud so
        // the result can be recorded.
        var id = request.uuid("attempt");
        var code = request.string("code");
        return cloudReply(() -> cloud.completeMember(publicKey, verifier, id, code, accounts));
    }

    /**
     * IOException, IllegalArgumentException and JsonParseException are logged by class name only.
     * Interruption sets the thread flag again. Both outcomes answer cloudUnavailable, while other
     * runtime exceptions propagate.
     */
    private static JsonObject cloudReply(CloudCall call) {
        try {
            return call.send();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException | IllegalArgumentException | JsonParseException e) {
            LOG.debug("Call Appliance Cloud API fails [reason={}, outcome=cloud-unavailable]",
                    e.getClass().getSimpleName());
        }
        return ManagementProtocol.reply("cloudUnavailable");
    }

    @FunctionalInterface
    private interface CloudCall {
        JsonObject send() throws IOException, InterruptedException;
    }
}
