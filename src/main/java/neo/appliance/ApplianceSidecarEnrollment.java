/*
 * Builds the account-to-sidecar-process map from operator-configured pairs plus grant files in a
 * directory, and picks at most one grant as the MCP authorization authority. Each get() or
 * authority() call rereads the directory under a lock, so grant file changes apply on the next
 * call. The directory, its ancestors and each file must pass ownership and permission checks, and
 * each file must be small, hold exactly the expected keys and name its own process ID. Any failure
 * yields an empty map and no authority, and each distinct failure is logged once until a load
 * succeeds again.
 */
package neo.appliance;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Appliance-local authority for which account may operate which sidecar.
 */
final class ApplianceSidecarEnrollment implements Supplier<Map<String, String>> {

  private static final Logger LOG = LoggerFactory.getLogger(ApplianceSidecarEnrollment.class);
  /**
   * A process ID is 1 to 64 characters, starts with a lowercase letter and then uses lowercase
   * letters, digits, dot, underscore or hyphen; "mail-relay" matches, "Mail" does not.
   */
  private static final Pattern NAME = Pattern.compile("[a-z][a-z0-9._-]{0,63}");

  /**
   * Operator-supplied account:process-id mappings.
   */
  private final Map<String, String> manual;

  /**
   * Root-controlled directory containing one sidecar grant file per process.
   */
  private final Path directory;

  /**
   * Principal that must own every grant file, and every directory on the path unless root owns it;
   * the two-argument constructor passes root.
   */
  private final UserPrincipal owner;

  /**
   * toString of the last load failure, or null after a successful load; it lets each distinct
   * failure be logged once, and is only touched inside the synchronized read.
   */
  private String failure;

  /**
   * With a null directory no lookup is made and only the configured senders apply.
   */
  ApplianceSidecarEnrollment(final String senders, final Path directory) throws IOException {
    this(senders, directory,
        directory == null ? null
            : directory.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("root"));
  }

  ApplianceSidecarEnrollment(final String senders, final Path directory, final UserPrincipal owner) {
    final var configured = new HashMap<String, String>();
    // A blank string means no manual senders; the -1 split limit keeps empty entries, so "a:b,"
    // yields an empty entry that fails the two-part check and throws.
    if (!senders.isBlank()) {
      for (final var entry : senders.split(",", -1)) {
        final var part = entry.strip().split(":", -1);
        if (part.length != 2) {
          throw new IllegalArgumentException("Configure operational senders as account:process-id");
        }
        add(configured, part[0], part[1]);
      }
    }
    // An immutable copy gives every read the same starting map.
    this.manual = Map.copyOf(configured);
    // Normalizing to an absolute path lets the ancestor walk reach the file system root and lets
    // equals(directory) single out the grant directory itself.
    this.directory = directory == null ? null : directory.toAbsolutePath().normalize();
    this.owner = owner;
  }

  /**
   * When valid is false, processes is empty and authority is null.
   */
  private record Snapshot(Map<String, String> processes,
      ApplianceMcpAuthorization.Authority authority, boolean valid) {

  }

  /**
   * A failed load returns an empty map here, so callers see no grants rather than an error.
   */
  @Override
  public Map<String, String> get() {
    return read().processes();
  }

  /**
   * Unlike get(), a failed load throws; a valid load with no authority declaration returns null.
   */
  ApplianceMcpAuthorization.Authority authority() {
    final var snapshot = read();
    if (!snapshot.valid()) {
      throw ApplianceMcpAuthorization.unavailable();
    }
    return snapshot.authority();
  }

  private synchronized Snapshot read() {
    try {
      final var result = new HashMap<>(manual);
      ApplianceMcpAuthorization.Authority authority = null;
      if (directory != null) {
        // Walks from the grant directory up to the root; only ancestors, not the grant directory,
        // may be root-owned sticky directories writable by group or others.
        for (var parent = directory; parent != null; parent = parent.getParent()) {
          check(parent, true, !parent.equals(directory));
        }
        try (final var files = Files.list(directory)) {
          // Non-.properties entries are ignored; taking at most 65 is enough to tell that more
          // than 64 exist without collecting the whole listing.
          final var declarations = files
              .filter(path -> path.getFileName().toString().endsWith(".properties"))
              .limit(65)
              .toList();
          if (declarations.size() > 64) {
            throw new IOException("Too many sidecar declarations");
          }
          for (final var file : declarations) {
            check(file, false, false);
            // The size limit is checked before the file is read into memory.
            if (Files.size(file) > 1024) {
              throw new IOException("Sidecar declaration exceeds 1024 bytes: " + file);
            }
            // Properties.load stores each key through put, so a key repeated in one file throws
            // here and the whole load fails.
            final var properties = new Properties() {
              @Override
              public synchronized Object put(final Object key, final Object value) {
                if (containsKey(key)) {
                  throw new IllegalArgumentException("Duplicate sidecar declaration key: " + key);
                }
                return super.put(key, value);
              }
            };
            properties.load(new StringReader(Files.readString(file)));
            // For "relay.properties" the ID is "relay", and the file's process-id must also be
            // "relay".
            final var id = file.getFileName().toString().replaceFirst("\\.properties$", "");
            // The process ID must match the declaration's filename.
            final var expected = properties.containsKey("mcp-authorization")
                ? Set.of("version", "account", "process-id", "mcp-authorization")
                : Set.of("version", "account", "process-id");
            if (!properties.stringPropertyNames().equals(expected)
                || !"1".equals(properties.getProperty("version"))
                || !id.equals(properties.getProperty("process-id"))) {
              throw new IOException("Invalid sidecar declaration: " + file);
            }
            // Manual and file grants share one map, so a file may repeat a manual pair exactly but
            // not contradict it.
            add(result, properties.getProperty("account"), id);
            if (properties.containsKey("mcp-authorization")) {
              // The value must be "authority", and a second authority file fails the whole load.
              if (!"authority".equals(properties.getProperty("mcp-authorization")) || authority != null) {
                throw new IOException("Configure exactly one MCP authorization authority");
              }
              authority = new ApplianceMcpAuthorization.Authority(id, properties.getProperty("account"));
            }
          }
        }
      }
      if (failure != null) {
        LOG.debug("Load Appliance sidecar enrollment [outcome=recovered]");
      }
      failure = null;
      return new Snapshot(Map.copyOf(result), authority, true);
    } catch (final IOException | IllegalArgumentException invalid) {
      // An identical repeat failure is not logged again.
      if (!invalid.toString().equals(failure)) {
        LOG.warn("Load Appliance sidecar enrollment fails [directory={}, outcome=deny]", directory, invalid);
        failure = invalid.toString();
      }
      // Any failure discards every grant, including the configured ones.
      return new Snapshot(Map.of(), null, false);
    }
  }

  /**
   * Rejects a blank account or one containing ":", an invalid process ID, an account already
   * granted another process, and a process already granted to another account; with alice:relay
   * held, bob:relay throws while alice:relay again is accepted.
   */
  private static void add(final Map<String, String> result, final String account, final String process) {
    if (account.isBlank() || account.contains(":") || !NAME.matcher(process).matches()
        || (result.containsKey(account) && !process.equals(result.get(account)))
        || result.entrySet().stream().anyMatch(entry ->
            entry.getValue().equals(process) && !entry.getKey().equals(account))) {
      throw new IllegalArgumentException("Sidecar accounts and process IDs must have unambiguous grants");
    }
    result.put(account, process);
    // The size check follows the put, so adding the 65th distinct account throws.
    if (result.size() > 64) {
      throw new IllegalArgumentException("Configure at most 64 operational senders");
    }
  }

  /**
   * NOFOLLOW_LINKS reads a symbolic link's own attributes, so a link is neither a directory nor a
   * regular file and fails.
   */
  private void check(final Path path, final boolean directory, final boolean ancestor) throws IOException {
    final var attributes = Files.readAttributes(path, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    final var root = path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("root");
    final var writable = attributes.permissions().contains(PosixFilePermission.GROUP_WRITE)
        || attributes.permissions().contains(PosixFilePermission.OTHERS_WRITE);
    // A root-owned ancestor directory with the sticky bit set may be writable by group or others.
    final var stickyRoot = ancestor && directory && attributes.owner().equals(root)
        && (((Integer) Files.getAttribute(path, "unix:mode", LinkOption.NOFOLLOW_LINKS)) & 01000) != 0;
    // Fails on the wrong file type, an owner other than the expected one (root is also allowed for
    // directories), or group or other write access outside a sticky root-owned ancestor.
    if ((directory ? !attributes.isDirectory() : !attributes.isRegularFile())
        || (!attributes.owner().equals(owner)
        && !(directory && attributes.owner().equals(root)))
        || (writable && !stickyRoot)) {
      throw new IOException("Unsafe sidecar enrollment path: " + path);
    }
  }

}
