/*
 * Polls the Cloud every ten seconds for whether mail service is enabled, and while it is, brings
 * the Dovecot listener in line with the Cloud's mail setup and reports the stage reached
 * (CONFIGURING, READY or FAILED) back to the Cloud. On each switch to enabled it first reapplies a
 * setup kept in the state file. reconcile, apply and failed share the fields applied, active,
 * failedRevision and failure. active is volatile so active() can be read from another thread.
 * Interruption ends the loop, and the try-with-resources then closes the listener.
 */
package neo.appliance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reconciles one Appliance Dovecot listener from the Cloud mail workflow.
 */
final class ApplianceMailHostingWorker implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(
            ApplianceMailHostingWorker.class);
    /**
     * Lowercase DNS name of at least two dot-separated labels, each 1 to 63 characters with no
     * leading or trailing hyphen; "mail.example.org" matches, while "localhost" and
     * "Mail.example.org" do not.
     */
    private static final Pattern HOST = Pattern.compile(
            "(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z](?:[a-z0-9-]{0,61}[a-z0-9])?");
    /**
     * Lowercase hexadecimal in UUID layout, 8-4-4-4-12.
     */
    private static final Pattern REVISION = Pattern.compile(
            "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");

    private final ApplianceCloud cloud;
    private final ApplianceDovecot dovecot;
    private final Path state;
    /**
     * Setup currently applied to Dovecot; null before the first successful apply, after a failed
     * apply and after mail is disabled.
     */
    private ApplianceCloud.MailSetup applied;
    private volatile boolean active;
    /**
     * Revision whose apply failed, and the reason code reported for it; reconcile keeps reporting
     * FAILED for that revision instead of applying it again.
     */
    private String failedRevision;
    private String failure;

    ApplianceMailHostingWorker(
            ApplianceCloud cloud, ApplianceDovecot dovecot, Path state) {
        this.cloud = cloud;
        this.dovecot = dovecot;
        this.state = state;
    }

    boolean active() {
        return active;
    }

    @Override
    public void run() {
        try (dovecot) {
            // Holds the previous poll's permission, so restore and teardown run only on a change
            // rather than on every poll.
            var enabled = false;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    var allowed = cloud.serviceEnabled(ApplianceServicePolicy.Service.MAIL);
                    // On a switch from disabled to enabled, the retained setup is reapplied before
                    // reconcile, so the listener can come back before the Cloud answers.
                    if (allowed && !enabled) restore();
                    if (!allowed && enabled) {
                        dovecot.close();
                        active = false;
                        applied = null;
                    }
                    enabled = allowed;
                    if (enabled) reconcile();
                } catch (IOException | RuntimeException e) {
                    LOG.debug("Reconcile Appliance mail hosting fails [outcome=retry]", e);
                }
                Thread.sleep(10_000L);
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the thread that called run can see the
            // interruption.
            Thread.currentThread().interrupt();
        } finally {
            active = false;
        }
    }

    private void restore() throws InterruptedException {
        // With no state file there is nothing to restore; a file that cannot be read, parsed or
        // validated is logged and ignored, while interruption propagates.
        if (!Files.exists(state)) return;
        try {
            var saved = ManagementProtocol.JSON.fromJson(
                    Files.readString(state, StandardCharsets.UTF_8),
                    ApplianceCloud.MailSetup.class);
            if (!valid(saved)) throw new IOException("Invalid retained mail hosting configuration");
            apply(saved, true);
        } catch (IOException | RuntimeException e) {
            LOG.debug("Restore Appliance mail hosting fails [outcome=unavailable]", e);
        }
    }

    private void reconcile() throws IOException, InterruptedException {
        // Each poll refreshes active from a health check of the applied hostname, so the
        // same-revision branch below reports current health.
        if (applied != null) active = dovecot.healthy(applied.hostname());
        var setup = cloud.mailSetup();
        if (setup == null) return;
        if (!valid(setup)) throw new IOException("Invalid Cloud mail hosting configuration");
        if ("FAILED".equals(setup.stage())) return;
        // A REQUESTED setup must first be acknowledged as CONFIGURING; if the Cloud does not
        // accept that report, the setup is left for the next poll.
        if ("REQUESTED".equals(setup.stage()) && !cloud.reportMailSetup(setup, "CONFIGURING", null)) return;
        if (setup.revision().equals(failedRevision)) {
            cloud.reportMailSetup(setup, "FAILED", failure);
            return;
        }
        // Same revision already applied: an unhealthy listener is reported FAILED with
        // SERVICE_UNAVAILABLE, and a healthy one is reported READY only while the Cloud stage is
        // not READY yet.
        if (applied != null && setup.revision().equals(applied.revision())) {
            var healthy = active;
            if (!healthy) failed(setup, "SERVICE_UNAVAILABLE");
            if (!healthy || !"READY".equals(setup.stage())) {
                cloud.reportMailSetup(setup, healthy ? "READY" : "FAILED",
                        healthy ? null : failure);
            }
            return;
        }
        // A new revision that the Cloud already shows as READY, but which this worker has not
        // applied, is reported FAILED rather than applied. For example, revision B arriving as
        // CONFIGURING while A is applied goes through apply, and a null failure then reports
        // READY.
        if ("READY".equals(setup.stage())) failed(setup, "SERVICE_UNAVAILABLE");
        else apply(setup, false);
        cloud.reportMailSetup(setup, failure == null ? "READY" : "FAILED", failure);
    }

    private void apply(
            ApplianceCloud.MailSetup setup, boolean restoring)
            throws IOException, InterruptedException {
        // When Dovecot already serves the same domain and hostname, only the new revision is saved
        // and adopted; the listener is not reconfigured.
        if (!restoring && active && applied != null
                && applied.domain().equals(setup.domain())
                && applied.hostname().equals(setup.hostname())) {
            ApplianceState.write(state, ManagementProtocol.JSON.toJson(setup)
                    .getBytes(StandardCharsets.UTF_8));
            applied = setup;
            failedRevision = null;
            failure = null;
            return;
        }
        // State is cleared first, so a failed apply leaves nothing marked as applied or active.
        active = false;
        applied = null;
        failedRevision = null;
        failure = null;
        try {
            // The old file is removed before the change, so if this apply fails restore finds no
            // retained setup; a restore keeps its own file.
            if (!restoring) Files.deleteIfExists(state);
            if (!dovecot.apply(setup.domain(), setup.hostname())) {
                failed(setup, "SERVICE_UNAVAILABLE");
                return;
            }
            // The setup is saved only after Dovecot accepts it.
            ApplianceState.write(state, ManagementProtocol.JSON.toJson(setup)
                    .getBytes(StandardCharsets.UTF_8));
            applied = setup;
            active = true;
        } catch (IOException | RuntimeException e) {
            dovecot.close();
            failed(setup, "CONFIGURATION_REJECTED");
            LOG.debug("Apply Appliance mail hosting configuration fails [revision={}]",
                    setup.revision(), e);
        }
    }

    private void failed(ApplianceCloud.MailSetup setup, String reason) {
        failedRevision = setup.revision();
        failure = reason;
    }

    /**
     * hostname must be a proper subdomain of domain: with domain "example.org", "mail.example.org"
     * passes and "example.org" fails. stage must be one of the four known values.
     */
    static boolean valid(ApplianceCloud.MailSetup setup) {
        return setup != null
                && setup.revision() != null && REVISION.matcher(setup.revision()).matches()
                && validHost(setup.domain()) && validHost(setup.hostname())
                && setup.hostname().endsWith("." + setup.domain())
                && ("REQUESTED".equals(setup.stage()) || "CONFIGURING".equals(setup.stage())
                || "READY".equals(setup.stage()) || "FAILED".equals(setup.stage()));
    }

    private static boolean validHost(String host) {
        // 253 characters is the DNS limit on the length of a whole name.
        return host != null && host.length() <= 253 && HOST.matcher(host).matches();
    }
}
