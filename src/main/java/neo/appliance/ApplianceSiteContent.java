/*
 * Holds the current website manifest and logo, backed by a cache file so the last accepted
 * revision survives restarts. The constructor restores the cache only if it is within size,
 * carries this installation's identity and passes the same checks as fresh data; otherwise
 * current() returns null. refresh() asks the cloud for the site with the held revision, validates
 * the manifest, fetches the logo only when its reference changed, writes the cache and then
 * replaces the snapshot. Refresh failures leave the previous snapshot in place, and the volatile
 * field lets readers see a whole snapshot.
 */
package neo.appliance;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The website configuration retained by the Appliance across outages and restarts.
 */
final class ApplianceSiteContent {

  /**
   * The largest accepted raw logo and manifest.
   */
  static final int MAX_LOGO_BYTES = 2_097_152, MAX_MANIFEST_BYTES = 10 * 64 * 1024;

  /**
   * The cache limit is the manifest limit plus the Base64 length of the largest logo, 4 characters
   * per started 3 bytes: (2_097_152 + 2) / 3 = 699_051 groups, 2_796_204 characters, plus 655_360
   * gives 3_451_564.
   */
  private static final int MAX_SERVICES = 12, MAX_SYMBOL_BYTES = 24_576, MAX_CACHE_BYTES = MAX_MANIFEST_BYTES + 4 * ((MAX_LOGO_BYTES + 2) / 3);
  private static final Set<String> PLATFORMS = Set.of("macos", "windows", "linux");
  private static final Set<String> ARCHITECTURES = Set.of("arm64", "x64");

  private static final Logger LOG = LoggerFactory.getLogger(ApplianceSiteContent.class);

  private final Path cache;
  private final String identity;
  /**
   * Replaced as a whole and never changed in place.
   */
  private volatile Snapshot current;

  ApplianceSiteContent(final Path cache, final String identity) {
    this.cache = cache;
    this.identity = identity;
    this.current = restore();
  }

  Snapshot current() {
    return current;
  }

  void refresh(final ApplianceCloud cloud) throws InterruptedException {
    try {
      final var previous = current;
      // Sending the held revision lets the cloud answer 304; with nothing held, null is sent.
      final var response = cloud.site(previous == null ? null : previous.manifest().revision());
      // A 304 while a snapshot is held, or any 404, keeps the current snapshot; a 304 with nothing
      // held falls through to the non-200 error.
      if (response.statusCode() == 304 && previous != null || response.statusCode() == 404) {
        return;
      }
      if (response.statusCode() != 200) {
        throw new IOException("Site configuration unavailable: " + response.statusCode());
      }
      final var manifest = ManagementProtocol.JSON.fromJson(response.body(), Manifest.class);
      validate(manifest);
      // The manifest is validated before any logo download, so an invalid manifest never triggers
      // a logo request.
      final var next = new Snapshot(manifest, readLogo(cloud, previous, manifest.logo()));
      final var bytes = next.logo();
      // The cache is written before the snapshot is swapped, so if writing throws, the in-memory
      // snapshot is unchanged.
      ApplianceState.write(cache, ManagementProtocol.JSON.toJson(new Stored(
          identity, manifest, bytes == null ? null : Base64.getEncoder().encodeToString(bytes)))
          .getBytes(StandardCharsets.UTF_8));
      current = next;
    } catch (final IOException | IllegalArgumentException | JsonParseException failure) {
      LOG.debug("Refresh Appliance website fails [outcome=retain_cached_revision]", failure);
    }
  }

  /**
   * Reuses the previous bytes when the logo reference (hash and content type, by record equality)
   * is unchanged; otherwise downloads by hash and requires status 200 and a Content-Type equal to
   * the declared type.
   */
  private byte[] readLogo(final ApplianceCloud cloud, final Snapshot previous, final Logo logo)
      throws IOException, InterruptedException {
    if (logo == null) {
      return null;
    } else if (previous != null && logo.equals(previous.manifest().logo())) {
      return previous.logo();
    }
    final var response = cloud.siteLogo(logo.sha256());
    if (response.statusCode() != 200 || response.headers().firstValue("Content-Type")
        .filter(logo.contentType()::equals).isEmpty()) {
      throw new IOException("Site logo unavailable");
    }
    validateLogo(logo, response.body());
    return response.body();
  }

  private Snapshot restore() {
    // The stored envelope carries the Appliance identity so a cache from another installation is ignored.
    try (var input = Files.newInputStream(cache)) {
      // Reading one byte past the limit detects an oversized file without loading all of it.
      final var bytes = input.readNBytes(MAX_CACHE_BYTES + 1);
      if (bytes.length > MAX_CACHE_BYTES) {
        throw new IOException("Website cache too large");
      }
      final var stored = ManagementProtocol.JSON.fromJson(
          new String(bytes, StandardCharsets.UTF_8), Stored.class);
      if (stored == null || !identity.equals(stored.identity())) {
        throw new IOException("Website cache belongs to a different installation");
      }
      validate(stored.manifest());
      // Invalid Base64 throws IllegalArgumentException, which is caught below.
      final var logo = stored.logo() == null ? null : Base64.getDecoder().decode(stored.logo());
      // Both logo reference and bytes may be null; one without the other is rejected.
      validateLogo(stored.manifest().logo(), logo);
      return new Snapshot(stored.manifest(), logo);
    } catch (final NoSuchFileException absent) {
      // No retained revision exists yet.
      return null;
    } catch (final IOException | IllegalArgumentException
        | JsonParseException invalid) {
      LOG.debug("Restore Appliance website fails [outcome=bundled_page]", invalid);
      return null;
    }
  }

  /**
   * Requires schema 1, a 64-character hex revision, mode builtin or tenant, no organization, logo
   * or services in builtin mode, a non-blank organization of at most 256 characters, at most 12
   * downloads and services, each valid, and services with distinct IDs and distinct default
   * symbols.
   */
  private static void validate(final Manifest manifest) throws IOException {
    if (manifest == null || manifest.schemaVersion() != 1 || !digest(manifest.revision())
        || !"builtin".equals(manifest.mode()) && !"tenant".equals(manifest.mode())
        || "builtin".equals(manifest.mode())
        && (manifest.organizationName() != null || manifest.logo() != null || !manifest.services().isEmpty())
        || manifest.organizationName() != null && (manifest.organizationName().isBlank()
        || manifest.organizationName().length() > 256)
        || manifest.clientDownloads().size() > MAX_SERVICES
        || manifest.clientDownloads().stream().anyMatch(download -> download == null || !download.valid())
        || manifest.services().size() > MAX_SERVICES
        || manifest.services().stream().anyMatch(card -> card == null || !card.valid())
        || manifest.services().stream().map(ServiceCard::id).distinct().count() != manifest.services().size()
        || manifest.services().stream().map(ServiceCard::defaultSymbol).distinct().count()
        != manifest.services().size()) {
      throw new IOException("Invalid Appliance site manifest");
    }
    final var logo = manifest.logo();
    // A logo reference needs a 64-character hex digest and a PNG or JPEG content type.
    if (logo != null && (!digest(logo.sha256())
        || !"image/png".equals(logo.contentType()) && !"image/jpeg".equals(logo.contentType()))) {
      throw new IOException("Invalid Appliance site logo reference");
    }
  }

  private static void validateLogo(final Logo logo, final byte[] bytes) throws IOException {
    if (logo == null && bytes == null) {
      return;
    } else if (logo == null || bytes == null || bytes.length < 8 || bytes.length > MAX_LOGO_BYTES
        || !logo.sha256().equals(ApplianceCrypto.hash(bytes))) {
      throw new IOException("Appliance site logo does not match its reference");
    } else if (!rasterSignature(logo.contentType(), bytes)) {
      throw new IOException("Invalid Appliance site logo format");
    }
  }

  private static boolean rasterSignature(final String contentType, final byte[] bytes) {
    if (bytes.length < 8) {
      return false;
    }
    // PNG must match a full 8-byte signature, while JPEG only needs its 3-byte prefix.
    final var signature = HexFormat.of().formatHex(bytes, 0, 8);
    return "image/png".equals(contentType) && "89504e470d0a1a0a".equals(signature)
        || "image/jpeg".equals(contentType) && signature.startsWith("ffd8ff");
  }

  private static boolean digest(final String value) {
    return value != null && value.matches("[0-9a-f]{64}");
  }

  /**
   * The website management payload received from the cloud.
   *
   * @param clientDownloads empty when absent
   */
  record Manifest(int schemaVersion, String revision, String mode, String organizationName, Logo logo,
                  List<ClientDownload> clientDownloads,
                  List<ServiceCard> services) {

    /**
     * Absent lists become empty, so validation can size and stream them.
     */
    Manifest {
      clientDownloads = clientDownloads == null ? List.of() : clientDownloads;
      services = services == null ? List.of() : services;
    }

    @SuppressWarnings("unused")
    Manifest(final int schemaVersion, final String revision, final String mode, final String organizationName,
             final Logo logo, final List<ClientDownload> clientDownloads) {
      this(schemaVersion, revision, mode, organizationName, logo, clientDownloads, List.of());
    }

  }

  record ClientDownload(String platform, String architecture, String version, String url) {

    /**
     * The URL pattern gives every path segment a first character other than a dot, so "." and ".."
     * segments are rejected, and it has no query or fragment.
     */
    boolean valid() {
      return platform != null && PLATFORMS.contains(platform)
          && architecture != null && ARCHITECTURES.contains(architecture)
          && version != null && version.matches("[a-zA-Z0-9][a-zA-Z0-9.+_-]{0,63}")
          // Download links must point at the client download host.
          && url != null && url.length() <= 277 && url.matches("https://downloads\\.vendor\\.example/client/(?:[a-zA-Z0-9_-][a-zA-Z0-9._-]*/)*[a-zA-Z0-9_-][a-zA-Z0-9._-]*");
    }

  }

  /**
   * A service link shown on the Appliance website.
   */
  record ServiceCard(UUID id, String name, String url, String description, Integer defaultSymbol,
                     Symbol symbol) {

    /**
     * A malformed URL makes URI.create throw IllegalArgumentException, which the callers of
     * validate catch as an invalid manifest.
     */
    boolean valid() {
      if (id == null || name == null || name.isBlank() || name.length() > 96
          || description == null || description.length() > 240
          || url == null || url.length() > 2048
          || defaultSymbol == null || defaultSymbol < 0 || defaultSymbol >= MAX_SERVICES
          || symbol != null && !symbol.valid()) {
        return false;
      }
      final var destination = URI.create(url);
      // Only HTTP(S) destinations with a host and without user info are accepted.
      return ("https".equalsIgnoreCase(destination.getScheme()) || "http".equalsIgnoreCase(destination.getScheme()))
          && destination.getHost() != null && destination.getRawUserInfo() == null;
    }

  }

  record Symbol(String contentType, String data) {

    /**
     * The encoded limit is 24_576 * 4 / 3 = 32_768 characters; invalid Base64 throws
     * IllegalArgumentException, and a null content type or fewer than 8 bytes fails.
     */
    boolean valid() {
      // The decoded bytes must carry a PNG or JPEG signature.
      return data != null && data.length() <= MAX_SYMBOL_BYTES * 4 / 3
          && rasterSignature(contentType, bytes());
    }

    byte[] bytes() {
      return Base64.getDecoder().decode(data);
    }

  }

  /**
   * Record equality over hash and content type decides whether readLogo reuses the previous bytes.
   */
  record Logo(String sha256, String contentType) {

  }

  /**
   * The manifest and logo bytes, held together so they are read as one value.
   */
  record Snapshot(Manifest manifest, byte[] logo) {

  }

  /**
   * The on-disk envelope holds the installation identity, the manifest, and the logo as Base64 or
   * null.
   */
  private record Stored(String identity, Manifest manifest, String logo) {

  }

}
