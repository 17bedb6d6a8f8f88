/*
 * Passes release commands to a packaged updater through files in the state directory: accept()
 * writes a checked command to take-release, and receipt() reads back outcomes. acceptLatest()
 * turns a request ID and expiry into a command by fetching the release manifest over HTTP, or
 * records "current" or "failed" in update-lookup-result. receipt() prefers that lookup result,
 * else reports the updater's receipt with the run number and revision of a queued release carrying
 * the same ID. packaged() builds an instance only for an installed layout whose recorded run
 * number matches the running version.
 */
package neo.appliance;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * Queues release commands for the packaged Appliance updater and reports its results.
 */
final class ApplianceSoftwareUpdate {

  private static final URI MANIFEST = URI.create(
      "https://downloads.vendor.example/appliance/latest.json");
  private static final Gson JSON = new Gson();
  private static final Duration TIMEOUT = Duration.ofSeconds(10);
  /**
   * ID matches a lowercase UUID; EXPIRY is a positive epoch-second count of up to 12 digits.
   */
  private static final String ID = "([0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12})",
      EXPIRY = "([1-9][0-9]{0,11})";
  /**
   * COMMAND groups are 1 ID, 2 run number, 3 revision, 4 expiry, with the 64-character digest
   * unnamed; LATEST carries only ID and expiry.
   */
  private static final Pattern LATEST = Pattern.compile(ID + " " + EXPIRY),
      LEGACY_UNRESOLVED = Pattern.compile(ID + " 0 null null " + EXPIRY),
      COMMAND = Pattern.compile(ID + " ([1-9][0-9]{0,17}) ([0-9a-f]{40}) [0-9a-f]{64} " + EXPIRY),
      REVISION = Pattern.compile("[0-9a-f]{40}"), DIGEST = Pattern.compile("[0-9a-f]{64}");
  private final Path request, receipt, lookupResult;
  private final String packageName;
  /**
   * Run number of the installed package; only strictly higher releases are queued.
   */
  private final long installed;

  ApplianceSoftwareUpdate(final Path directory, final Path receipt, final String packageName,
      final long installed) {
    this.request = directory.resolve("take-release");
    this.lookupResult = directory.resolve("update-lookup-result");
    this.receipt = receipt;
    this.packageName = packageName;
    this.installed = installed;
  }

  /**
   * Example: an installation file holding "412 pkg" with version "1.4.0-412" gives installed 412
   * and package "pkg"; a version ending in another number returns null.
   */
  static ApplianceSoftwareUpdate packaged(final Path directory, final String version) throws IOException {
    final var mac = Path.of("/var/db/nilo-appliance").equals(directory);
    if (!mac && !Path.of("/var/lib/nilo-appliance").equals(directory)) {
      return null;
    }
    final var home = Path.of(mac
        ? "/Library/Application Support/Nilo Appliance" : "/usr/lib/nilo-appliance");
    final var installation = home.resolve("update-installation");
    if (!Files.isRegularFile(home.resolve("update-signing-key.pem")) || !Files.isRegularFile(installation)) {
      return null;
    }
    // Splitting on one space means extra spaces change the part count and return null.
    final var parts = Files.readString(installation, StandardCharsets.UTF_8).trim().split(" ");
    if (parts.length != 2 || !parts[0].matches("[1-9][0-9]{0,17}")
        || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+-" + parts[0])) {
      return null;
    }
    final var result = Path.of(mac
        ? "/var/db/nilo-appliance-updates/receipt" : "/var/lib/nilo-appliance-updates/receipt");
    return new ApplianceSoftwareUpdate(directory, result, parts[1], Long.parseLong(parts[0]));
  }

  String packageName() {
    return packageName;
  }

  void accept(final String value) throws IOException {
    // Legacy unresolved commands are ignored.
    if (LEGACY_UNRESOLVED.matcher(value).matches()) {
      return;
    }
    final var command = COMMAND.matcher(value);
    if (!command.matches()) {
      throw new IOException("Invalid Appliance release command");
    } else if (Long.parseLong(command.group(2)) <= installed
        || Long.parseLong(command.group(4)) <= Instant.now().getEpochSecond()) {
      // Releases that are not newer than the installed one and expired commands are ignored.
      return;
    }
    // The stale lookup result is removed first so receipt() does not report it over the updater's
    // receipt for the new command.
    Files.deleteIfExists(lookupResult);
    ApplianceState.write(request, (value + "\n").getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Checks the release manifest for a newer release and either queues it or records a lookup result; returns whether a
   * lookup result was written.
   */
  boolean acceptLatest(final String value, final HttpClient http) throws IOException, InterruptedException {
    final var command = LATEST.matcher(value);
    if (!command.matches()) {
      throw new IOException("Invalid Appliance update request");
    }
    // An expired request returns false without writing anything.
    final var expires = Long.parseLong(command.group(2));
    if (expires <= Instant.now().getEpochSecond()) {
      return false;
    }
    final var id = UUID.fromString(command.group(1));
    // A request that already has a lookup result or a queued release is not looked up again.
    final var previous = readReceipt(lookupResult, "current", "failed");
    // && binds tighter than ||, so either a lookup result for this ID or a queued command with
    // this ID skips the lookup.
    if (previous != null && id.equals(previous.id()) || queuedRelease(id) != null) {
      return false;
    }
    final Manifest manifest;
    try {
      manifest = readManifest(http);
    } catch (final IOException | ExecutionException | TimeoutException invalid) {
      ApplianceState.write(lookupResult, (id + " failed\n").getBytes(StandardCharsets.UTF_8));
      return true;
    }
    // A missing or false selfUpdate flag, or a run not above the installed one, is recorded as
    // current.
    if (!Boolean.TRUE.equals(manifest.selfUpdate()) || manifest.runNumber() <= installed) {
      ApplianceState.write(lookupResult, (id + " current\n").getBytes(StandardCharsets.UTF_8));
      return true;
    }
    // The command is rebuilt from the manifest and rechecked by accept(); the artifact is known to
    // exist because readManifest required it.
    accept(id + " " + manifest.runNumber() + " " + manifest.revision() + " "
        + manifest.artifacts().get(packageName).sha256() + " " + expires);
    return false;
  }

  private Manifest readManifest(final HttpClient http) throws IOException, ExecutionException,
      TimeoutException, InterruptedException {
    final var request = HttpRequest.newBuilder(MANIFEST).timeout(TIMEOUT).build();
    // The body is capped at 32_768 bytes; a larger body makes the future complete exceptionally,
    // which surfaces as ExecutionException.
    final var pending = http.sendAsync(request, ignored ->
        HttpResponse.BodySubscribers.limiting(HttpResponse.BodySubscribers.ofByteArray(), 32_768));
    try {
      // The wait is bounded as well as the request, so a stalled response ends in
      // TimeoutException.
      final var response = pending.get(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
      if (response.statusCode() != 200) {
        throw new IOException("Unexpected Appliance release response");
      }
      final var manifest = JSON.fromJson(new String(response.body(), StandardCharsets.UTF_8), Manifest.class);
      final var artifact = manifest == null || manifest.artifacts() == null ? null
          : manifest.artifacts().get(packageName);
      if (manifest == null || manifest.runNumber() <= 0 || manifest.runNumber() > 9_007_199_254_740_991L
          || manifest.revision() == null
          || !REVISION.matcher(manifest.revision()).matches()
          || artifact == null || artifact.sha256() == null || !DIGEST.matcher(artifact.sha256()).matches()) {
        throw new IOException("Invalid Appliance release manifest");
      }
      return manifest;
    } catch (final JsonParseException invalid) {
      throw new IOException("Invalid Appliance release manifest", invalid);
    } finally {
      // Cancelling in finally stops an unfinished request after a timeout or failure; a completed
      // future is unaffected.
      pending.cancel(true);
    }
  }

  Receipt receipt() throws IOException {
    // A lookup result takes precedence over the updater's receipt.
    final var lookup = readReceipt(lookupResult, "current", "failed");
    if (lookup != null) {
      return lookup;
    }
    // The updater's receipt counts only when its stage is started or failed.
    final var result = readReceipt(receipt, "started", "failed");
    if (result == null) {
      return null;
    }
    // Run number and revision come from take-release and are attached only when its command
    // carries the same ID.
    final var release = queuedRelease(result.id());
    return release == null ? result
        : new Receipt(result.id(), result.stage(), release.runNumber(), release.revision());
  }

  /**
   * Returns null when take-release is absent, does not match COMMAND, or belongs to another
   * request.
   */
  private SelectedRelease queuedRelease(final UUID id) throws IOException {
    if (!Files.isRegularFile(request)) {
      return null;
    }
    final var command = COMMAND.matcher(Files.readString(request, StandardCharsets.UTF_8).strip());
    return command.matches() && id.toString().equals(command.group(1))
        ? new SelectedRelease(Long.parseLong(command.group(2)), command.group(3))
        : null;
  }

  /**
   * Expects "<uuid> <stage>" with one of the two given stages, else returns null; a malformed UUID
   * makes UUID.fromString throw IllegalArgumentException.
   */
  private static Receipt readReceipt(final Path file, final String firstStage, final String secondStage)
      throws IOException {
    if (!Files.isRegularFile(file)) {
      return null;
    }
    final var parts = Files.readString(file, StandardCharsets.UTF_8).strip().split(" ");
    return parts.length != 2 || !firstStage.equals(parts[1]) && !secondStage.equals(parts[1])
        ? null : new Receipt(UUID.fromString(parts[0]), parts[1], null, null);
  }

  /**
   * The updater’s terminal or in-progress outcome.
   *
   * @param id    the request ID
   * @param stage the reported stage
   */
  record Receipt(UUID id, String stage, Long runNumber, String revision) {

  }

  private record SelectedRelease(long runNumber, String revision) {

  }

  /**
   * selfUpdate is a Boolean so an absent field reads as null, which acceptLatest treats as not
   * self-updating; artifacts are keyed by package name.
   */
  private record Manifest(long runNumber, String revision, Boolean selfUpdate,
      Map<String, Artifact> artifacts) {

  }

  private record Artifact(String sha256) {

  }

}
