/*
 * Keeps the appliance registered with its remote cloud service and relays device, member, session,
 * email-work, mail-hosting and site calls to it over a shared HTTP client. The constructor loads
 * or creates a 32-byte device seed, derives a bearer credential bound to the origin, and restores
 * the cached service policy and peer affiliation from the state directory. Long-running loops
 * (maintainAnnouncements, maintainControl, observeDns) run on caller threads and share volatile
 * fields. Each announcement response can update the installation reference, software update state
 * and MCP settings, and each successful one is followed by a service policy refresh.
 * requestConfiguration wakes the announcement loop early through a semaphore, and every API call
 * goes through send, which bounds both time and response size.
 */
package neo.appliance;

import static neo.appliance.ManagementProtocol.reply;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects the appliance to its Cloud service.
 */
final class ApplianceCloud implements AutoCloseable {
  /**
   * The only non-local origin the constructor accepts, and the only one for which a software
   * updater is created.
   */
  private static final String PRODUCTION = "https://app.appliance-cloud.example";
  /**
   * Only an HttpOnly cookie with this name is taken from the session response; openSession
   * forwards it as "name=value".
   */
  private static final String CLOUD_AUTH_COOKIE = "auth";
  private static final String ORGANIZATION_PREFIX = "urn:nilo:tenant:";
  /**
   * Requested organizations and the organization response header must be the prefix followed by a
   * lowercase hyphenated UUID; openSession later strips the prefix to build the session path.
   */
  private static final String ORGANIZATION_PATTERN = ORGANIZATION_PREFIX + "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}";
  /**
   * Installation references from announce headers or from the stored file must be lowercase
   * canonical UUIDs, or they are ignored or rejected.
   */
  private static final Pattern INSTALLATION_REFERENCE = Pattern.compile("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
  /**
   * Serves as the connect timeout, the per-request timeout and the bound on how long send waits
   * for the pending response.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(4);
  /**
   * Longest idle wait between announcement passes; requestConfiguration can end the wait early.
   */
  private static final Duration ANNOUNCEMENT_CHECK = Duration.ofSeconds(10);
  /**
   * Cadence of health samples in announcements, and also the DNS retry delay when a sample has no
   * resolvers.
   */
  private static final Duration HEALTH_REPORT_INTERVAL = Duration.ofMinutes(1);
  /**
   * Delay before resampling DNS after an observation that listed resolvers.
   */
  private static final Duration DNS_REPORT_INTERVAL = Duration.ofMinutes(15);

  private static final Logger LOG = LoggerFactory.getLogger(ApplianceCloud.class);

  private final URI origin;
  private final HttpClient http;
  private final DeviceControlChannel control;
  /**
   * Starts with no permits; only requestConfiguration releases it, and only when it flips
   * refreshRequested, so a burst of requests before the loop clears the flag adds one permit.
   */
  private final Semaphore announcementWake = new Semaphore(0);
  private final AtomicBoolean refreshRequested = new AtomicBoolean();
  /**
   * Bearer token for every device call; it is derived from the seed and the origin string, so
   * another origin gives another credential. It also seeds the cache identity hashes, claim codes
   * and member credentials.
   */
  private final String deviceCredential;
  private final String version;
  private final ApplianceSoftwareUpdate updater;
  private final BooleanSupplier emailModelReady;
  private final boolean emailWorker;
  private final boolean mailHosting;
  private final ApplianceHostHealth hostHealth;
  private final Path servicePolicyFile;
  private final Path claimCodeFile;
  private final Path installationReferenceFile;
  private final Path peerAffiliationFile;
  private final Path mcpSettingsFile;
  /**
   * Volatile because serviceEnabled and registration read it on other threads while
   * refreshServicePolicy replaces it.
   */
  private volatile ApplianceServicePolicy policy;
  /**
   * These three fields are set only by configureServices and stay at their defaults (false, false,
   * empty) until it runs.
   */
  private boolean developmentRegistration;
  private boolean controlsAvailable;
  private Set<Feature> features = Set.of();
  /**
   * Null means no confirmed affiliation; kept in step with peerAffiliationFile by
   * observePeerRegistration.
   */
  private volatile String peerOrganization;
  /**
   * Null until restoreMcp or an announcement supplies one; maintainControl does not connect while
   * it is null.
   */
  private volatile String installationReference;
  /**
   * No-op until configureServices installs the real consumer.
   */
  private Consumer<ApplianceServicePolicy> applyPolicy = settings -> { };
  /**
   * Called for every registration; the default yields null services.
   */
  private volatile Supplier<Services> services = () -> null;
  /**
   * Latest DNS sample from observeDns; the announcement loop compares it by reference to spot a
   * new sample.
   */
  private volatile ApplianceDns.Report dns;
  private ApplianceMcpGateway mcp;
  private ApplianceWebsite mcpWebsite;
  /**
   * Last MCP settings handed to the website and persisted; announce rewrites the cache only when
   * new settings differ from this.
   */
  private ApplianceMcpGateway.Settings appliedMcp;

  /**
   * Delegates with emailWorker false.
   */
  ApplianceCloud(Path directory, String override, BooleanSupplier emailModelReady) throws IOException {
    this(directory, override, emailModelReady, false);
  }

  /**
   * Delegates with mailHosting false.
   */
  ApplianceCloud(Path directory, String override, BooleanSupplier emailModelReady, boolean emailWorker)
          throws IOException {
    this(directory, override, emailModelReady, emailWorker, false);
  }

  /**
   * A null override selects the production origin, and any other value must pass isLocalOrigin or
   * the constructor throws IllegalArgumentException before touching the seed.
   */
  ApplianceCloud(
          Path directory, String override, BooleanSupplier emailModelReady, boolean emailWorker, boolean mailHosting)
          throws IOException {
    version = reportedVersion();
    this.emailWorker = emailWorker;
    this.mailHosting = mailHosting;
    this.emailModelReady = emailModelReady;
    hostHealth = new ApplianceHostHealth(directory);
    servicePolicyFile = directory.resolve("service-policy.json");
    claimCodeFile = directory.resolve("claim-code");
    installationReferenceFile = directory.resolve("installation-reference");
    peerAffiliationFile = directory.resolve("peer-affiliation.json");
    mcpSettingsFile = directory.resolve("mcp-gateway.json");
    origin = URI.create(override == null ? PRODUCTION : override);
    if (!origin.toString().equals(PRODUCTION) && !isLocalOrigin(origin)) {
      throw new IllegalArgumentException("Invalid Appliance Cloud origin");
    }
    // Outside production the updater is null, and registration() then leaves out the update
    // package fields, so announce never dereferences it.
    updater = origin.toString().equals(PRODUCTION) ? ApplianceSoftwareUpdate.packaged(directory, version) : null;
    var file = directory.resolve("device-key");
    byte[] seed;
    // A missing seed file is replaced by fresh random bytes that are persisted right away; any
    // other read error propagates.
    try {
      seed = Files.readAllBytes(file);
    } catch (NoSuchFileException e) {
      seed = ApplianceCrypto.randomBytes();
      ApplianceState.write(file, seed);
    }
    // Checks a freshly generated seed as well as one read from disk.
    if (seed.length != 32) {
      throw new IOException("Invalid Appliance device seed");
    }
    // Binding the credential to the origin keeps production and local cloud registrations apart.
    deviceCredential = ApplianceCrypto.derive(seed, "device:" + origin);
    policy = loadPolicy();
    peerOrganization = loadPeerOrganization();
    // Redirects are never followed, so a 3xx from the cloud reaches callers as a status;
    // checkWorkspace treats 302 and 303 as access denied.
    http = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NEVER).build();
    // The control channel reuses this client, credential and version, so close also stops it.
    control = new DeviceControlChannel(http, origin, deviceCredential, version);
  }

  /**
   * Prefers build.reported-version from the classpath properties, then the jar manifest's
   * implementation version, and finally "dev"; a missing resource just skips to the manifest.
   */
  private static String reportedVersion() throws IOException {
    try (var stream = ApplianceCloud.class.getResourceAsStream("/META-INF/build-info.properties")) {
      if (stream != null) {
        var build = new Properties();
        build.load(stream);
        var version = build.getProperty("build.reported-version");
        if (version != null) {
          return version;
        }
      }
    }
    var version = ApplianceCloud.class.getPackage().getImplementationVersion();
    return version == null ? "dev" : version;
  }

  /**
   * In development mode features are cleared so nothing is advertised. Marking controls available
   * enables refreshServicePolicy and adds a catalog to registrations, and the current cached or
   * default policy is applied at once so the consumer has a policy before the first refresh.
   */
  void configureServices(
          boolean development, Set<Feature> installed, Consumer<ApplianceServicePolicy> consumer) {
    developmentRegistration = development;
    controlsAvailable = true;
    features = development ? Set.of() : Set.copyOf(installed);
    applyPolicy = consumer;
    applyPolicy.accept(policy);
  }

  void configureMcp(ApplianceMcpGateway gateway, ApplianceWebsite website) {
    mcp = gateway;
    mcpWebsite = website;
    // A registration change in the gateway triggers an early announcement instead of waiting up to
    // ten seconds.
    gateway.onRegistrationChanged(this::requestConfiguration);
  }

  String installationReference() {
    return installationReference;
  }

  /**
   * Restores the last cloud-provided MCP settings so the gateway works before the first
   * announcement. It shares the instance lock with announce so restore and announcement do not
   * interleave their writes to appliedMcp. Any failure is logged and the next announcement
   * supplies the state.
   */
  private synchronized void restoreMcp() throws InterruptedException {
    if (mcp == null) {
      return;
    }
    try (var stream = Files.newInputStream(mcpSettingsFile)) {
      // Reading one byte past the 8192-byte limit tells a file of exactly 8192 bytes apart from an
      // oversized one.
      var bytes = stream.readNBytes(8193);
      if (bytes.length > 8192) {
        throw new IOException("MCP settings cache too large");
      }
      var saved = ManagementProtocol.JSON.fromJson(new String(bytes, StandardCharsets.UTF_8), StoredMcp.class);
      // The cache must carry this device's siteCacheIdentity, so a file written under another seed
      // or origin is rejected.
      if (saved == null || !siteCacheIdentity().equals(saved.identity()) || saved.settings() == null) {
        throw new IOException("Invalid MCP settings cache");
      }
      // The installation reference is restored only with a valid MCP cache, which also lets
      // maintainControl connect early.
      var reference = Files.readString(installationReferenceFile).strip();
      if (!INSTALLATION_REFERENCE.matcher(reference).matches()) {
        throw new IOException("Invalid installation reference");
      }
      installationReference = reference;
      mcp.discover();
      mcpWebsite.configureMcp(saved.settings());
      appliedMcp = saved.settings();
    } catch (NoSuchFileException absent) {
      // No cached MCP settings yet.
    } catch (IOException | RuntimeException invalid) {
      LOG.debug("Restore Appliance MCP configuration fails [outcome=await_cloud]");
    }
  }

  private record StoredMcp(String identity, ApplianceMcpGateway.Settings settings) {
  }

  /**
   * Only a 401, meaning unregistered, or a 200 with a valid organization changes state; for
   * example a 500, or a 200 with a blank organization, returns at once. A 401 clears the
   * affiliation and deletes its file, and a 200 persists the organization with a credential-bound
   * identity. An unchanged value skips disk access.
   */
  void observePeerRegistration(RegistrationIdentity identity) throws IOException {
    if (identity.status() != HttpURLConnection.HTTP_UNAUTHORIZED && (identity.status()
            != HttpURLConnection.HTTP_OK || !validOrganization(identity.organization()))) {
      return;
    }
    var organization = identity.status() == HttpURLConnection.HTTP_UNAUTHORIZED ? null : identity.organization();
    if (Objects.equals(organization, peerOrganization)) {
      return;
    }
    if (organization == null) {
      Files.deleteIfExists(peerAffiliationFile);
    } else {
      var affiliation = new StoredPeerAffiliation(peerAffiliationIdentity(), organization);
      ApplianceState.write(peerAffiliationFile, ManagementProtocol.JSON.toJson(affiliation)
              .getBytes(StandardCharsets.UTF_8));
    }
    // The field is updated only after the file write or delete succeeds, so a failed write leaves
    // the old value and the next pass tries again.
    peerOrganization = organization;
  }

  /**
   * Returns null for a missing file, a file bound to another credential, an invalid organization,
   * or unreadable JSON.
   */
  private String loadPeerOrganization() {
    try {
      var stored = ManagementProtocol.JSON.fromJson(
              Files.readString(peerAffiliationFile), StoredPeerAffiliation.class);
      return stored != null && peerAffiliationIdentity().equals(stored.identity())
              && validOrganization(stored.organization()) ? stored.organization() : null;
    } catch (NoSuchFileException absent) {
      return null;
    } catch (IOException | RuntimeException invalid) {
      LOG.debug("Restore Appliance peer affiliation fails [outcome=unconfirmed]", invalid);
      return null;
    }
  }

  /**
   * Binds the stored affiliation to this credential, so a new seed or origin discards it.
   */
  private String peerAffiliationIdentity() {
    return ApplianceCrypto.hash("peer-affiliation:" + deviceCredential);
  }

  /**
   * Accepts any non-blank string of at most 256 characters; the stricter ORGANIZATION_PATTERN
   * applies only in openSession.
   */
  private static boolean validOrganization(String organization) {
    return organization != null && !organization.isBlank() && organization.length() <= 256;
  }

  private record StoredPeerAffiliation(String identity, String organization) {
  }

  boolean serviceEnabled(ApplianceServicePolicy.Service service) {
    return policy.enabled(service);
  }

  /**
   * An empty file makes fromJson return null, and requireNonNull turns that into an exception
   * caught below, so defaults apply. A policy bound to another credential also falls back to
   * defaults, without a warning.
   */
  private ApplianceServicePolicy loadPolicy() {
    try {
      var stored = Objects.requireNonNull(
              ManagementProtocol.JSON.fromJson(Files.readString(servicePolicyFile), StoredPolicy.class));
      // The stored identity binds the cached policy to this device credential.
      return policyIdentity().equals(stored.identity())
              ? Objects.requireNonNull(stored.policy()) : ApplianceServicePolicy.DEFAULT;
    } catch (NoSuchFileException absent) {
      return ApplianceServicePolicy.DEFAULT;
    } catch (IOException | RuntimeException invalid) {
      LOG.warn("Read Appliance service policy fails [outcome=use_defaults]", invalid);
      return ApplianceServicePolicy.DEFAULT;
    }
  }

  /**
   * Does nothing until configureServices has run. On 401 or 403 the device counts as unregistered:
   * the policy resets to defaults, its cache is removed, and outside development the current claim
   * code is written to claimCodeFile. On 200 the new policy is persisted if changed, applied, and
   * the claim code file removed. Other statuses and any failure keep the previous policy.
   */
  void refreshServicePolicy(String code) throws InterruptedException {
    if (!controlsAvailable) {
      return;
    }
    try {
      var response = send("services", deviceCredential, null);
      if (response.statusCode() == HttpURLConnection.HTTP_UNAUTHORIZED
              || response.statusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
        policy = ApplianceServicePolicy.DEFAULT;
        applyPolicy.accept(policy);
        Files.deleteIfExists(servicePolicyFile);
        if (!developmentRegistration) {
          ApplianceState.write(claimCodeFile, (code + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return;
      }
      if (response.statusCode() != HttpURLConnection.HTTP_OK) {
        // Keep the previous policy on any other response.
        return;
      }
      var next = Objects.requireNonNull(
              ManagementProtocol.JSON.fromJson(response.body(), ApplianceServicePolicy.class));
      // In development mode a policy that enables any service is rejected as invalid, so the
      // previous policy stays.
      if (developmentRegistration && !next.enabled().isEmpty()) {
        throw new IOException("Invalid development service policy");
      }
      // The field changes only after the write succeeds; a failed write throws and is caught below
      // before the consumer sees the new policy.
      if (!next.equals(policy)) {
        ApplianceState.write(
                servicePolicyFile,
                ManagementProtocol.JSON.toJson(new StoredPolicy(policyIdentity(), next))
                        .getBytes(StandardCharsets.UTF_8));
        policy = next;
      }
      // Applied even when unchanged, so the consumer receives the policy after every successful
      // refresh.
      applyPolicy.accept(next);
      if (!developmentRegistration) {
        Files.deleteIfExists(claimCodeFile);
      }
    } catch (IOException | RuntimeException failure) {
      LOG.debug("Refresh Appliance service policy fails [outcome=retry]", failure);
    }
  }

  private String policyIdentity() {
    return ApplianceCrypto.hash("service-policy:" + deviceCredential);
  }

  private record StoredPolicy(String identity, ApplianceServicePolicy policy) {
  }

  /**
   * The supplier is called when each registration is built, so its current output is compared on
   * every pass.
   */
  void reportServices(Supplier<Services> services) {
    this.services = services;
  }

  /**
   * Local runtime availability as reported to the Cloud.
   */
  record Services(
      boolean managementActive,
      boolean gatewayActive,
      boolean websiteActive,
      boolean emailWorkerActive,
      boolean mailActive,
      Integer websitePort,
      boolean claudeExtensionAvailable,
      boolean mcpGatewayActive,
      String model,
      Integer httpsPort,
      ApplianceModelService.Observation modelSelection) {
  }

  /**
   * Restores cached MCP settings first, then runs the announcement loop on this thread until
   * interrupted. After each successful announcement it refreshes site content when a surface that
   * uses it is enabled, refreshes the website listener, and rechecks the registration identity. An
   * IOException from these steps counts as a failed pass and is retried.
   */
  void maintainRegistration(ApplianceSiteContent site, ApplianceWebsite website) {
    try {
      restoreMcp();
    } catch (InterruptedException stopped) {
      Thread.currentThread().interrupt();
      return;
    }
    maintainAnnouncements(
        code -> {
          // Only refresh site content when a surface that uses it is enabled.
          if (site != null
              && (policy.enabled(ApplianceServicePolicy.Service.WEBSITE)
                  || policy.enabled(ApplianceServicePolicy.Service.CLIENT)
                  || policy.enabled(ApplianceServicePolicy.Service.CLAUDE_EXTENSION))) {
            site.refresh(this);
          }
          if (website != null) {
            website.refreshListener();
          }
          observePeerRegistration(registrationIdentity());
        });
  }

  /**
   * Connects the control channel whenever an installation reference is known and waits between
   * attempts with a doubling back-off: 1, 2, 4, 8, 16, then min(30, 32) = 30 seconds. While no
   * reference is known it polls every delay without growing it. Configuration pushes from the
   * channel trigger requestConfiguration.
   */
  void maintainControl() {
    try {
      var delay = Duration.ofSeconds(1);
      while (!Thread.currentThread().isInterrupted()) {
        var reference = installationReference;
        if (reference != null) {
          var started = System.nanoTime();
          control.connect(reference, this::requestConfiguration);
          // A session that lasted at least 30 seconds resets the delay before the sleep, so the
          // next attempt waits one second and doubles from there.
          if (System.nanoTime() - started >= Duration.ofSeconds(30).toNanos()) {
            // A long-lived session resets the back-off.
            delay = Duration.ofSeconds(1);
          }
        }
        Thread.sleep(delay);
        if (reference != null && delay.compareTo(Duration.ofSeconds(30)) < 0) {
          delay = Duration.ofSeconds(Math.min(30, delay.toSeconds() * 2));
        }
      }
    } catch (InterruptedException stopped) {
      Thread.currentThread().interrupt();
    }
  }

  private void requestConfiguration() {
    // compareAndSet lets only the first request since the loop last cleared the flag release a
    // permit.
    if (refreshRequested.compareAndSet(false, true)) {
      announcementWake.release();
    }
  }

  /// Handles each accepted registration and reacts when the Cloud is unavailable.
  interface AnnouncementObserver {

    /**
     * Called with the claim code after a successful announcement and policy refresh; an
     * IOException makes the pass count as failed.
     */
    void announced(String code) throws IOException, InterruptedException;

    /**
     * Called after any IOException in an announcement pass.
     */
    default void unavailable() { }
  }

  /**
   * Skipped in development or with a local origin, leaving dns null; developmentRegistration is
   * read once on entry, so configureServices must come first for it to matter. A missing sample,
   * or one with no resolvers, is retried after one minute instead of fifteen.
   */
  void observeDns() {
    if (developmentRegistration || isLocalOrigin(origin)) {
      return;
    }
    try {
      while (!Thread.currentThread().isInterrupted()) {
        var observation = ApplianceDns.sample();
        dns = observation;
        var retry = observation == null || observation.resolvers().isEmpty();
        Thread.sleep(retry ? HEALTH_REPORT_INTERVAL : DNS_REPORT_INTERVAL);
      }
    } catch (InterruptedException stopped) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Announces when health is due, a refresh was requested, the registration record changed, the
   * five-minute claim epoch changed, or the MCP diagnostics hold a pending report. The initial
   * null registration, epoch -1 and health deadline of now force the first pass to announce with
   * health.
   */
  void maintainAnnouncements(AnnouncementObserver observer) {
    Registration announced = null;
    long announcedEpoch = -1L;
    var nextHealthReport = System.nanoTime();
    ApplianceDns.Report announcedDns = null;
    try {
      while (!Thread.currentThread().isInterrupted()) {
        var registration = registration();
        var epoch = claimEpoch();
        var observedDns = dns;
        // Comparing the nanoTime difference with zero stays correct if nanoTime wraps; a new DNS
        // sample also makes health due at once.
        var healthDue = observedDns != announcedDns || System.nanoTime() - nextHealthReport >= 0;
        // Clearing the flag here, before announcing, means a request that arrives during the
        // announcement sets it again and leads to another pass.
        var requested = refreshRequested.getAndSet(false);
        if (healthDue || requested || !registration.equals(announced) || epoch != announcedEpoch
                || mcp != null && mcp.diagnostics().report() != null) {
          try {
            // The announcement also carries the claim code of the current
            // five-minute epoch.
            var code = announce(epoch, registration, healthDue ? hostHealth.sample(observedDns) : null);
            // Health timers advance only after success, so a failed health report is sent again on
            // the next pass.
            if (healthDue) {
              nextHealthReport = System.nanoTime() + HEALTH_REPORT_INTERVAL.toNanos();
              announcedDns = observedDns;
            }
            announced = registration;
            announcedEpoch = epoch;
            // The policy refresh passes the claim code just announced, so an unregistered device
            // stores the code the cloud already knows.
            refreshServicePolicy(code);
            observer.announced(code);
          } catch (IOException failure) {
            // Forget the announced registration so the next pass retries it.
            announced = null;
            observer.unavailable();
            LOG.debug("Announce Appliance registration fails [healthIncluded={}, outcome=retry]", healthDue, failure);
          }
        }
        // Waits up to ten seconds or until woken; timing out and being woken both just start the
        // next pass.
        announcementWake.tryAcquire(ANNOUNCEMENT_CHECK.toMillis(), TimeUnit.MILLISECONDS);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Keeps the response status and returns an organization only for a 200 with a valid one. A
   * malformed 200 body becomes an IOException, which the announcement loop treats as a failed
   * pass.
   */
  RegistrationIdentity registrationIdentity() throws IOException, InterruptedException {
    var response = send("identity", deviceCredential, null);
    String organization = null;
    if (response.statusCode() == HttpURLConnection.HTTP_OK) {
      try {
        organization = decodeIdentity(response).organization();
      } catch (RuntimeException invalid) {
        throw new IOException("Invalid Appliance registration identity", invalid);
      }
    }
    if (!validOrganization(organization)) {
      organization = null;
    }
    return new RegistrationIdentity(response.statusCode(), organization);
  }

  record RegistrationIdentity(int status, String organization) {
  }

  /**
   * A null credential uses the device credential; then a 401 means the appliance is unclaimed, and
   * the reply carries the link URL and a fresh claim code from refreshAnnouncement, which
   * announces as a side effect. With a user credential a 401 is access denied.
   */
  JsonObject identity(String credential) throws IOException, InterruptedException {
    var response = send("identity", credential == null ? deviceCredential : credential, null);
    return switch (response.statusCode()) {
      case HttpURLConnection.HTTP_OK -> identityReply(decodeIdentity(response));
      case HttpURLConnection.HTTP_UNAUTHORIZED -> credential == null
              ? reply("applianceUnclaimed",
                      Map.of("approvalURL", origin.resolve("/appliance/link").toString(), "code", refreshAnnouncement()))
              : reply("cloudAccessDenied");
      case HttpURLConnection.HTTP_FORBIDDEN -> reply("cloudAccessDenied");
      default -> reply("cloudUnavailable");
    };
  }

  /**
   * Rejects a malformed requested organization before any request. The empty map makes send POST
   * "{}". A 204 must carry an HttpOnly auth cookie and a well-formed organization header, or
   * IOException is thrown. Asking for a different organization adds a HEAD admission check with
   * the new cookie. The session is then opened under the organization path, and a full session
   * store yields "busy".
   */
  JsonObject openSession(String credential, ApplianceCloudSessions sessions, String requestedOrganization)
          throws IOException, InterruptedException {
    if (requestedOrganization != null && !requestedOrganization.matches(ORGANIZATION_PATTERN)) {
      return reply("invalidInput");
    }
    var response = send("session", credential == null ? deviceCredential : credential, Map.<String, Object> of());
    return switch (response.statusCode()) {
      case HttpURLConnection.HTTP_NO_CONTENT -> {
        var cookies = response.headers().allValues("Set-Cookie");
        var cookie = cookies.stream()
                .flatMap(value -> HttpCookie.parse(value).stream())
                .filter(value -> CLOUD_AUTH_COOKIE.equals(value.getName()) && value.isHttpOnly())
                .map(value -> value.getName() + "=" + value.getValue())
                .findFirst()
                .orElse("");
        if (!cookie.matches("[A-Za-z0-9_-]+=[A-Za-z0-9_.-]+")) {
          throw new IOException("Missing Cloud session cookie");
        }
        var organization = response.headers().firstValue("X-Nilo-Appliance-Organization").orElse("");
        if (!organization.matches(ORGANIZATION_PATTERN)) {
          throw new IOException("Missing Cloud session organization");
        }
        if (requestedOrganization != null && !requestedOrganization.equals(organization)) {
          var admission = checkWorkspace(cookie, requestedOrganization);
          if (admission != HttpURLConnection.HTTP_NO_CONTENT) {
            // Redirects, 401, 403 and 404 from the admission check mean denied; any other status
            // other than 204 means the cloud is unavailable.
            yield reply(switch (admission) {
              case HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER,
                      HttpURLConnection.HTTP_UNAUTHORIZED,
                      HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND ->
                  "cloudAccessDenied";
              default -> "cloudUnavailable";
            });
          }
          organization = requestedOrganization;
        }
        // Strips ORGANIZATION_PREFIX so the session path holds only the UUID part, as
        // "/organizations/" followed by the UUID.
        var token = sessions.open(cookie, "/organizations/" + organization.substring(ORGANIZATION_PREFIX.length()));
        if (token == null) {
          yield reply("busy");
        }
        // Passes every Set-Cookie value to the new session, not only the auth cookie.
        sessions.find(token).acceptReleaseAffinity(cookies);
        var user = response.headers().firstValue("X-Nilo-Appliance-User").orElse("");
        yield reply(
                "cloudSession",
                Map.of(
                        "session",
                        token,
                        "cloudOrigin",
                        origin.toString(),
                        "user",
                        user,
                        "organization",
                        organization));
      }
      // The unclaimed reply is given only when the device credential was used without a requested
      // organization; every other 401 is access denied.
      case HttpURLConnection.HTTP_UNAUTHORIZED -> credential == null && requestedOrganization == null
              ? reply("applianceUnclaimed",
                      Map.of("approvalURL", origin.resolve("/appliance/link").toString(), "code", refreshAnnouncement()))
              : reply("cloudAccessDenied");
      case HttpURLConnection.HTTP_FORBIDDEN -> reply("cloudAccessDenied");
      default -> reply("cloudUnavailable");
    };
  }

  /**
   * Uses http.send directly rather than send, so it returns only the status with the body
   * discarded, bounded by the request timeout.
   */
  private int checkWorkspace(String cookie, String organization) throws IOException, InterruptedException {
    var request = HttpRequest.newBuilder(origin.resolve("/api/session"))
            .timeout(TIMEOUT)
            .header("Cookie", cookie)
            .header("X-Nilo-Organization", organization)
            .method("HEAD", HttpRequest.BodyPublishers.noBody())
            .build();
    return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
  }

  URI origin() {
    return origin;
  }

  /**
   * Sends only hashes of the verifier proof and of the derived member credential. A 200 must carry
   * an attempt id, which is returned with the browser URL for that attempt; 403 maps to access
   * denied and other statuses to unavailable.
   */
  JsonObject startMember(byte[] key, String verifier) throws IOException, InterruptedException {
    var response = send(
        "connect",
        deviceCredential,
        Map.of(
            "verifierHash", ApplianceCrypto.hash(verifierProof(key, verifier)),
            "credentialHash", ApplianceCrypto.hash(memberCredential(key, verifier))));
    if (response.statusCode() != HttpURLConnection.HTTP_OK) {
      return reply(response.statusCode() == HttpURLConnection.HTTP_FORBIDDEN
              ? "cloudAccessDenied"
              : "cloudUnavailable");
    }
    var attempt = ManagementProtocol.JSON.fromJson(response.body(), Attempt.class);
    if (attempt == null || attempt.id() == null) {
      throw new IOException("Missing Cloud member attempt");
    }
    return reply(
        "memberAuthorization",
        Map.of("attempt", attempt.id(), "url", origin.resolve("/appliance/connect/" + attempt.id()).toString()));
  }

  /**
   * Sends the unhashed verifier proof with the attempt and code. On 200 the member is saved with
   * the same credential whose hash startMember sent; a failed save replies "unavailable" rather
   * than returning the identity. A 410 means the code was rejected.
   */
  JsonObject completeMember(
      byte[] key, String verifier, UUID attempt, String code, ApplianceAccounts accounts)
      throws IOException, InterruptedException {
    var response = send(
        "complete",
        deviceCredential,
        Map.of("attempt", attempt, "verifier", verifierProof(key, verifier), "code", code));
    return switch (response.statusCode()) {
      case HttpURLConnection.HTTP_OK -> {
        var identity = decodeIdentity(response);
        try {
          accounts.saveMember(key, identity, memberCredential(key, verifier));
        } catch (IOException e) {
          LOG.error("Persist confirmed Appliance member fails [outcome=unavailable]", e);
          yield reply("unavailable");
        }
        yield identityReply(identity);
      }
      case HttpURLConnection.HTTP_FORBIDDEN -> reply("cloudAccessDenied");
      case HttpURLConnection.HTTP_GONE -> reply("cloudCodeRejected");
      default -> reply("cloudUnavailable");
    };
  }

  /**
   * Deterministic: the same key and verifier on the same device always give the same credential,
   * which lets startMember and completeMember agree on it.
   */
  private String memberCredential(byte[] key, String verifier) {
    return ApplianceCrypto.derive(deviceCredential.getBytes(StandardCharsets.UTF_8),
        "member:" + verifierProof(key, verifier));
  }

  /**
   * The key is Base64-encoded and joined to the verifier with a colon before hashing.
   */
  private static String verifierProof(byte[] key, String verifier) {
    return ApplianceCrypto.hash(Base64.getEncoder().encodeToString(key) + ":" + verifier);
  }

  /**
   * An announcement outside the loop, without health data, that returns the claim code for the
   * current epoch.
   */
  String refreshAnnouncement() throws IOException, InterruptedException {
    return announce(claimEpoch(), registration(), null);
  }

  /**
   * Synchronized so loop passes and on-demand announcements cannot interleave their updates to the
   * installation reference, update state and MCP cache. The claim code is the first 48 characters
   * of a value derived from the credential and epoch, so it stays fixed within an epoch. Only 200
   * or 204 is accepted. Runtime errors while applying MCP settings become IOException, so the loop
   * counts the pass as failed.
   */
  private synchronized String announce(
          long epoch, Registration registration, ApplianceHostHealth.Snapshot health)
          throws IOException, InterruptedException {
    var code = ApplianceCrypto.derive(deviceCredential.getBytes(StandardCharsets.UTF_8), "claim:" + epoch)
            .substring(0, 48);
    var body = new HashMap<String, Object>();
    body.put("code", code);
    body.put("registration", registration);
    if (health != null) {
      body.put("health", health);
    }
    // The sidecar list is sent whenever MCP is configured, and as an empty list on a
    // non-development appliance with controls.
    if (mcp != null || (controlsAvailable && !developmentRegistration)) {
      body.put("mcpSidecars", mcp == null ? List.of() : mcp.discover());
    }
    var report = mcp == null ? null : mcp.diagnostics().report();
    if (mcp != null) {
      body.put("mcpDiagnostics", true);
    }
    if (report != null) {
      body.put("mcpReport", report);
    }
    // A non-null updatePackage implies a production origin outside development, so updater is set
    // here.
    if (registration.updatePackage() != null) {
      var receipt = updater.receipt();
      if (receipt != null) {
        body.put("updateReceipt", receipt);
      }
    }
    var response = send("announce", deviceCredential, body);
    if (response.statusCode() != HttpURLConnection.HTTP_NO_CONTENT
            && response.statusCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException("Cloud rejects Appliance announcement");
    }
    var reference = response.headers()
            .firstValue("X-Nilo-Appliance-Installation")
            .filter(value -> INSTALLATION_REFERENCE.matcher(value).matches())
            .orElse(null);
    // Development registrations never adopt or persist a reference; a reference is written only
    // when it differs from the current one.
    if (!developmentRegistration && reference != null && !reference.equals(installationReference)) {
      ApplianceState.write(installationReferenceFile, (reference + "\n").getBytes(StandardCharsets.UTF_8));
      installationReference = reference;
    }
    if (registration.updatePackage() != null) {
      var update = response.headers().firstValue("X-Nilo-Appliance-Update-Now");
      // An immediate-update header takes precedence, and the release header is read only when it
      // is absent.
      if (update.isPresent()) {
        if (updater.acceptLatest(update.get(), http)) {
          // Announce again right away after accepting the update.
          requestConfiguration();
        }
      } else {
        var release = response.headers().firstValue("X-Nilo-Appliance-Take-Release");
        if (release.isPresent()) {
          updater.accept(release.get());
        }
      }
    }
    if (mcp != null) {
      try {
        // A 204 means no MCP configuration and yields settings with a null gateway flag and no
        // entries, which also removes the cache below.
        var settings = response.statusCode() == HttpURLConnection.HTTP_NO_CONTENT
                ? new ApplianceMcpGateway.Settings(null, Set.of())
                : Objects.requireNonNull(
                        ManagementProtocol.JSON.fromJson(response.body(), ApplianceMcpGateway.Settings.class));
        mcpWebsite.configureMcp(settings);
        // Only a 200 body can carry a diagnostics command; the same body is parsed a second time
        // for that field.
        var diagnostics = response.statusCode() != HttpURLConnection.HTTP_OK
                ? null
                : ManagementProtocol.JSON.fromJson(response.body(), McpDiagnosticReply.class).diagnostics();
        mcp.diagnostics().configure(diagnostics);
        // The pending report is acknowledged when the cloud's command names a different capture
        // than the report.
        if (report != null && diagnostics != null && !report.id().equals(diagnostics.captureId())) {
          mcp.diagnostics().acknowledge(report.id());
        }
        if (!settings.equals(appliedMcp)) {
          // Only settings whose gateway flag is exactly TRUE are cached; a null or false flag
          // deletes the cache.
          if (!Boolean.TRUE.equals(settings.gatewayEnabled())) {
            Files.deleteIfExists(mcpSettingsFile);
          } else {
            ApplianceState.write(
                    mcpSettingsFile,
                    ManagementProtocol.JSON.toJson(new StoredMcp(siteCacheIdentity(), settings))
                            .getBytes(StandardCharsets.UTF_8));
          }
          appliedMcp = settings;
        }
      } catch (RuntimeException invalid) {
        throw new IOException("Invalid Cloud MCP configuration", invalid);
      }
    }
    return code;
  }

  private record McpDiagnosticReply(
          ApplianceMcpDiagnostics.Command diagnostics) {
  }

  /**
   * Five-minute buckets of epoch seconds; for example, second 1,000,000,000 falls in epoch
   * 1,000,000,000 / 300 = 3,333,333, and the next epoch changes the claim code and forces an
   * announcement.
   */
  private static long claimEpoch() {
    return Instant.now().getEpochSecond() / 300;
  }

  /**
   * Built fresh on every pass; the loop compares it with equals, so any change in reported
   * services, email model readiness, policy revision, peer organization or features leads to a new
   * announcement. The catalog is present only once controls are available.
   */
  private Registration registration() {
    var canUpdate = updater != null && !developmentRegistration;
    return new Registration(
            "appliance",
            version,
            emailModelReady.getAsBoolean(),
            emailWorker,
            mailHosting,
            true,
            services.get(),
            controlsAvailable
            ? new Catalog(
                    developmentRegistration,
                    !developmentRegistration && peerOrganization != null,
                    policy.revision(),
                    peerOrganization,
                    true,
                    advertisedFeatures())
            : null,
            canUpdate ? updater.packageName() : null,
            canUpdate ? true : null);
  }

  /**
   * Adds MCP_DIAGNOSTICS when MCP is configured outside development. EnumSet and the immutable set
   * compare by content, so which one is returned does not affect registration equality.
   */
  private Set<Feature> advertisedFeatures() {
    if (mcp != null && !developmentRegistration) {
      var advertised = EnumSet.of(Feature.MCP_DIAGNOSTICS);
      advertised.addAll(features);
      return advertised;
    }
    return features;
  }

  /**
   * Sent as the registration field of each announcement, and its record equality decides when to
   * announce again.
   */
  private record Registration(
          String type,
          String version,
          boolean emailModelReady,
          boolean emailWorker,
          boolean mailHosting,
          boolean healthReporting,
          Services services,
          Catalog catalog,
          String updatePackage,
          Boolean resolvesUpdateRelease) {
  }

  /**
   * Locally installed features advertised to the Cloud.
   */
  enum Feature {
    CLIENT_ACCESS,
    LAN_WEBSITE,
    LOCAL_EMAIL,
    LOCAL_LLM,
    MCP_DIAGNOSTICS,
    CLAUDE_EXTENSION,
    MCP_GATEWAY
  }

  private record Catalog(
          boolean development,
          boolean developmentAttached,
          UUID appliedRevision,
          String peerOrganization,
          boolean explicitServices,
          Set<Feature> features) {
  }

  /**
   * Posts the caller's JSON string unchanged and discards the response body. A 409 carrying the
   * transient-state header is reported as 503; every other status is returned as is.
   */
  int reportProcessEvent(String json) throws IOException, InterruptedException {
    var request = deviceRequest("process-events")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json));
    var response = send(request, "process-events", HttpResponse.BodySubscribers.discarding(), 8192);
    if (response.statusCode() == HttpURLConnection.HTTP_CONFLICT
            && response.headers().firstValue("X-Nilo-Transient-State-Not-Started").isPresent()) {
      return HttpURLConnection.HTTP_UNAVAILABLE;
    }
    return response.statusCode();
  }

  /**
   * Allows a response of up to 8 MiB for the prompt. A 204 means no work; auth and availability
   * statuses and every other non-200 become IOException with distinct messages.
   */
  EmailAssignment claimEmail() throws IOException, InterruptedException {
    var response = send("email-work/claim", deviceCredential, Map.of(), 8 * 1024 * 1024);
    return switch (response.statusCode()) {
      case HttpURLConnection.HTTP_OK ->
              ManagementProtocol.JSON.fromJson(response.body(), EmailAssignment.class);
      case HttpURLConnection.HTTP_NO_CONTENT -> null;
      case HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN,
              HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_BAD_METHOD ->
          throw new IOException("Cloud email worker is not authorized or available");
      default -> throw new IOException("Cloud email work claim fails with status " + response.statusCode());
    };
  }

  /**
   * A null answer reports failure. Parsing id and attempt through UUID.fromString rejects
   * malformed ids before any request and puts canonical UUIDs in the path. A 204, or a 409
   * carrying the transient-state header, counts as accepted.
   */
  void completeEmail(EmailAssignment job, String answer) throws IOException, InterruptedException {
    var body = new HashMap<String, Object>();
    body.put("failed", answer == null);
    if (answer != null) {
      body.put("answer", answer);
    }
    var path = "email-work/"
            + UUID.fromString(job.id()) + "/attempts/" + UUID.fromString(job.attempt()) + "/complete";
    var response = send(path, deviceCredential, body);
    if (response.statusCode() != HttpURLConnection.HTTP_NO_CONTENT
            && (response.statusCode() != HttpURLConnection.HTTP_CONFLICT
                    || !response.headers().firstValue("X-Nilo-Transient-State-Not-Started").isEmpty())) {
      throw new IOException("Cloud email result fails with status " + response.statusCode());
    }
  }

  record EmailAssignment(String id, String attempt, long budgetMs, String prompt) {
  }

  /**
   * Fetched with GET; 200 yields the setup and 204 yields null.
   */
  MailSetup mailSetup() throws IOException, InterruptedException {
    var response = send("mail-hosting", deviceCredential, null);
    return switch (response.statusCode()) {
      case HttpURLConnection.HTTP_OK -> ManagementProtocol.JSON.fromJson(response.body(), MailSetup.class);
      case HttpURLConnection.HTTP_NO_CONTENT -> null;
      default -> throw new IOException("Cloud mail configuration is unavailable");
    };
  }

  /**
   * Returns true when the cloud accepts the stage, false on a 409 without the transient-state
   * header, and throws otherwise.
   */
  boolean reportMailSetup(MailSetup setup, String stage, String failure)
          throws IOException, InterruptedException {
    var body = new HashMap<String, String>();
    body.put("revision", setup.revision());
    body.put("stage", stage);
    if (failure != null) {
      body.put("failure", failure);
    }
    var response = send("mail-hosting", deviceCredential, body);
    if (response.statusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
      return true;
    }
    if (response.statusCode() == HttpURLConnection.HTTP_CONFLICT
            && response.headers().firstValue("X-Nilo-Transient-State-Not-Started").isEmpty()) {
      return false;
    }
    throw new IOException("Cloud mail setup acknowledgement is unavailable");
  }

  record MailSetup(String revision, String domain, String hostname, String stage) {
  }

  /**
   * Derives an appliance-local cache identity from the private device
   * credential.
   */
  String siteCacheIdentity() {
    // Same credential hash as the policy and peer caches but with its own label, so the three
    // identities differ.
    return ApplianceCrypto.hash("site-cache:" + deviceCredential);
  }

  /**
   * Returns the raw response so the caller can act on its status, with the body capped at
   * MAX_MANIFEST_BYTES.
   */
  HttpResponse<String> site(String revision) throws IOException, InterruptedException {
    var request = deviceRequest("site");
    if (revision != null) {
      // Sent as a strong ETag.
      request.header("If-None-Match", "\"" + revision + "\"");
    }
    return send(request, "site", HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8),
            ApplianceSiteContent.MAX_MANIFEST_BYTES);
  }

  /**
   * The digest becomes a path segment both for the request and for the log line, and the body is
   * capped at MAX_LOGO_BYTES.
   */
  HttpResponse<byte[]> siteLogo(String digest) throws IOException, InterruptedException {
    var path = "site/assets/" + digest;
    return send(deviceRequest(path), path, HttpResponse.BodySubscribers.ofByteArray(),
            ApplianceSiteContent.MAX_LOGO_BYTES);
  }

  /**
   * No method is set, so the request is a GET unless the caller adds one.
   */
  private HttpRequest.Builder deviceRequest(String path) {
    return HttpRequest.newBuilder(origin.resolve("/api/appliance/v1/" + path))
        .timeout(TIMEOUT)
        .header("Authorization", "Bearer " + deviceCredential);
  }

  /**
   * Uses an 8192-byte response cap.
   */
  private HttpResponse<String> send(
      String path, String credential, Map<String, ?> body) throws IOException, InterruptedException {
    return send(path, credential, body, 8192);
  }

  private HttpResponse<String> send(
      String path, String credential, Map<String, ?> body, int responseBytes)
      throws IOException, InterruptedException {
    var request = HttpRequest.newBuilder(origin.resolve("/api/appliance/v1/" + path))
        .timeout(TIMEOUT)
        .header("Authorization", "Bearer " + credential);
    // A null body gives a GET; any map, even an empty one, is POSTed as JSON.
    if (body != null) {
      request.header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(ManagementProtocol.JSON.toJson(body)));
    }
    return send(request, path, HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8), responseBytes);
  }

  /**
   * The limiting subscriber fails the exchange once the body exceeds responseBytes, and that
   * failure arrives as an ExecutionException wrapped below into IOException. The wait is bounded
   * by TIMEOUT on top of the request timeout. A timeout or interrupt cancels the pending exchange
   * before rethrowing, and only the operation path and status are logged.
   */
  private <T>
      HttpResponse<T> send(
          HttpRequest.Builder request, String path, HttpResponse.BodySubscriber<T> body, int responseBytes)
          throws IOException, InterruptedException {
    LOG.debug("Call Appliance Cloud API [operation={}]", path);
    var pending =
        http.sendAsync(
            request.build(), ignored -> HttpResponse.BodySubscribers.limiting(body, responseBytes));
    try {
      var response = pending.get(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
      LOG.debug("Receive Appliance Cloud response [operation={}, status={}]", path, response.statusCode());
      return response;
    } catch (TimeoutException e) {
      pending.cancel(true);
      throw new HttpTimeoutException("Appliance Cloud request times out");
    } catch (InterruptedException e) {
      pending.cancel(true);
      throw e;
    } catch (ExecutionException e) {
      throw new IOException("Appliance Cloud request fails", e.getCause());
    }
  }

  /**
   * A null result, as from an empty body, becomes IOException; JSON errors propagate as runtime
   * exceptions.
   */
  private static ManagementProtocol.CloudIdentity decodeIdentity(HttpResponse<String> response)
      throws IOException {
    var identity =
        ManagementProtocol.JSON.fromJson(response.body(), ManagementProtocol.CloudIdentity.class);
    if (identity == null) {
      throw new IOException("Missing Appliance Cloud identity");
    }
    return identity;
  }

  private static JsonObject identityReply(ManagementProtocol.CloudIdentity identity) {
    // Wraps the identity under the key "_0" of a cloudIdentity reply.
    return reply("cloudIdentity", Map.of("_0", identity));
  }

  private static boolean isLocalOrigin(URI uri) {
    return "http".equals(uri.getScheme())
        && ("localhost".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost()))
        && uri.getPort() > 0
        && uri.getPort() <= 65535
        && "".equals(uri.getRawPath())
        && uri.getRawUserInfo() == null
        && uri.getRawQuery() == null
        && uri.getRawFragment() == null;
  }

  @Override
  public void close() {
    // Shuts down the client shared with the control channel, so both stop.
    http.shutdownNow();
  }

  /**
   * Parsed from the 200 body of startMember.
   */
  private record Attempt(UUID id) {
  }
}
