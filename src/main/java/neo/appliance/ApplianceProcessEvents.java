/*
 * Binds one or two Unix domain sockets in owner-checked directories, reads one newline-terminated
 * JSON frame per connection from peers whose OS account maps to a configured process ID, and
 * either hands MCP registration frames to the gateway or validates event reports and writes them
 * as files into a file-locked queue directory. A background uploader sends queued files in name
 * order through the Relay, deleting them on 204, renaming them to .rejected on 400, 409 or 413,
 * and retrying later otherwise. enqueue, pending and settle are synchronized so intake threads and
 * the uploader do not interleave queue listing and file changes. The constructor starts every
 * thread; close stops them, removes the sockets and releases the lock.
 */
package neo.appliance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import jdk.net.ExtendedSocketOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Accepts process-originated reports and owns their bounded, at-least-once relay queue.
final class ApplianceProcessEvents implements AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(ApplianceProcessEvents.class);
  /**
   * MAX_BYTES caps both the raw frame read from a socket and the re-serialized event; MAX_QUEUED
   * caps .json and .rejected files counted together.
   */
  private static final int MAX_BYTES = 16 * 1024, MAX_QUEUED = 1024;
  /**
   * One lowercase letter followed by up to 63 lowercase letters, digits, dots, underscores or
   * dashes, so 1 to 64 characters; used for process IDs and event types.
   */
  private static final Pattern NAME = Pattern.compile("[a-z][a-z0-9._-]{0,63}");
  private static final Set<String> SEVERITIES = Set.of("info", "warning", "error");
  private static final Set<String> STATES = Set.of("healthy", "degraded", "failed");
  /**
   * Only these keys may appear in an event; a required key that is absent makes string() fail, so
   * presence is enforced where the value is read.
   */
  private static final Set<String> FIELDS = Set.of(
      "version",
      "eventId",
      "processId",
      "occurredAt",
      "type",
      "severity",
      "message",
      "state",
      "payload");
  /**
   * Allowed registration keys; register() also requires all of them except authorizationSocket.
   */
  private static final Set<String> REGISTRATION_FIELDS =
      Set.of("version", "operation", "processId", "endpoint", "authorizationSocket");

  private final List<Path> sockets;
  private final Path queue;
  /**
   * Maps peer OS account name to process ID and is queried again on every connection, so the map
   * may change while running.
   */
  private final Supplier<Map<String, String>> processes;
  private final Relay relay;
  private final ApplianceMcpGateway mcp;
  /**
   * Holds an exclusive lock on queue/.lock for the object's lifetime, so a second instance on the
   * same queue fails in its constructor.
   */
  private final FileChannel lock;
  private final List<ServerSocketChannel> listeners = new ArrayList<>();
  private final List<Thread> receivers;
  private final Thread uploader;

  ApplianceProcessEvents(
      Path socket, Path queue, Map<String, String> processes, Relay relay, ApplianceMcpGateway mcp)
      throws IOException {
    this(socket, queue, fixedProcesses(processes), relay, mcp);
  }

  /**
   * Rejects more than 64 entries, IDs not matching NAME, and two accounts sharing one ID: for
   * {alice: "a", bob: "a"} the value set has size 1, not 2.
   */
  private static Supplier<Map<String, String>> fixedProcesses(Map<String, String> processes) {
    var fixed = Map.copyOf(processes);
    if (fixed.size() > 64
        || fixed.values().stream().anyMatch(id -> !NAME.matcher(id).matches())
        || Set.copyOf(fixed.values()).size() != fixed.size()) {
      throw new IllegalArgumentException(
          "Configure at most 64 distinct operational process IDs");
    }
    return () -> fixed;
  }

  ApplianceProcessEvents(
      Path socket,
      Path queue,
      Supplier<Map<String, String>> processes,
      Relay relay,
      ApplianceMcpGateway mcp)
      throws IOException {
    this(socket, null, queue, processes, relay, mcp);
  }

  ApplianceProcessEvents(
      Path socket,
      Path packageSocket,
      Path queue,
      Supplier<Map<String, String>> processes,
      Relay relay,
      ApplianceMcpGateway mcp)
      throws IOException {
    // Package socket first, then the main socket, made absolute and deduplicated; listeners are
    // added in this same order so cleanup can pair them by index, and publishSocket advertises the
    // first.
    sockets =
        Stream.of(packageSocket, socket)
            .filter(Objects::nonNull)
            .map(path -> path.toAbsolutePath().normalize())
            .distinct()
            .toList();
    this.queue = queue;
    this.processes = processes;
    this.relay = relay;
    this.mcp = mcp;
    // The owner-only mode applies only if the directory is created now; syncing the parent
    // directory makes the new directory entry durable.
    Files.createDirectories(
        queue, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
    try (var directory = FileChannel.open(queue.getParent(), StandardOpenOption.READ)) {
      directory.force(true);
    }
    lock =
        FileChannel.open(
            queue.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    try {
      // A null result means another process holds the lock; an overlapping lock in this JVM throws
      // a RuntimeException instead, which the catch below also handles.
      if (lock.tryLock() == null) {
        throw new IOException("Operational event queue is already in use");
      }
      try (var files = Files.list(queue)) {
        for (var file :
            files.filter(path -> path.getFileName().toString().startsWith(".state-")).toList()) {
          Files.delete(file);
        }
      }
      // Each socket's parent must be a real directory (symlinks not followed) owned by the running
      // user, with no group-write bit and no bits for others.
      for (var operationalSocket : sockets) {
        var parent =
            Files.readAttributes(
                operationalSocket.getParent(),
                PosixFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        var currentUser =
            operationalSocket
                .getFileSystem()
                .getUserPrincipalLookupService()
                .lookupPrincipalByName(System.getProperty("user.name"));
        if (!parent.isDirectory()
            || !parent.owner().equals(currentUser)
            || parent.permissions().stream()
                .anyMatch(PosixFilePermissions.fromString("----w-rwx")::contains)) {
          throw new IOException(
              "Operational socket directory must be Appliance-owned and protected from other writers");
        }
        listeners.add(bind(operationalSocket, parent));
      }
    } catch (IOException | RuntimeException failure) {
      for (var index = 0; index < listeners.size(); index++) {
        try {
          listeners.get(index).close();
          Files.deleteIfExists(sockets.get(index));
        } catch (IOException cleanup) {
          failure.addSuppressed(cleanup);
        }
      }
      lock.close();
      throw failure;
    }
    // One daemon intake thread per listener plus one uploader, all started only after every bind
    // has succeeded.
    receivers =
        listeners.stream()
            .map(
                listener ->
                    Thread.ofPlatform()
                        .daemon()
                        .name("appliance-process-intake")
                        .start(() -> receive(listener)))
            .toList();
    uploader =
        Thread.ofPlatform().daemon().name("appliance-process-relay").start(this::upload);
  }

  /**
   * Writes the first socket path plus a newline, then gives the file its directory's group and
   * mode rw-r----- so that group can read it.
   */
  void publishSocket(Path discoveryFile) throws IOException {
    ApplianceState.write(discoveryFile, (sockets.getFirst() + "\n").getBytes(StandardCharsets.UTF_8));
    var directory =
        Files.readAttributes(
            discoveryFile.getParent(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    Files.getFileAttributeView(discoveryFile, PosixFileAttributeView.class).setGroup(directory.group());
    Files.setPosixFilePermissions(discoveryFile, PosixFilePermissions.fromString("rw-r-----"));
  }

  private static ServerSocketChannel bind(Path socket, PosixFileAttributes parent)
      throws IOException {
    if (Files.exists(socket, LinkOption.NOFOLLOW_LINKS)) {
      var mode = (int) Files.getAttribute(socket, "unix:mode", LinkOption.NOFOLLOW_LINKS);
      // Masks the POSIX file-type bits and requires the socket type; any other existing file at
      // the path is left untouched.
      if ((mode & 0170000) != 0140000) {
        throw new IOException("Operational socket path is occupied");
      }
      // A successful probe connect means a live listener owns the path; a refused connect marks a
      // stale socket file, which is deleted.
      try (var probe = SocketChannel.open(StandardProtocolFamily.UNIX)) {
        probe.connect(UnixDomainSocketAddress.of(socket));
        throw new IOException("Operational socket is already listening");
      } catch (ConnectException stale) {
        Files.delete(socket);
      }
    }
    var listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    // bound ensures that on failure only a socket file this call created is deleted.
    var bound = false;
    try {
      listener.bind(UnixDomainSocketAddress.of(socket));
      bound = true;
      Files.getFileAttributeView(socket, PosixFileAttributeView.class).setGroup(parent.group());
      Files.setPosixFilePermissions(socket, PosixFilePermissions.fromString("rw-rw----"));
      return listener;
    } catch (IOException | RuntimeException failure) {
      listener.close();
      if (bound) {
        Files.deleteIfExists(socket);
      }
      throw failure;
    }
  }

  private void receive(ServerSocketChannel listener) {
    while (listener.isOpen()) {
      // accept blocks; the accepted client is switched to non-blocking so read() can enforce its
      // deadline with a selector.
      try (var client = listener.accept()) {
        client.configureBlocking(false);
        // The peer's account comes from the kernel socket credentials, not from the frame, and an
        // unmapped account is refused before anything is read.
        var account = client.getOption(ExtendedSocketOptions.SO_PEERCRED).user().getName();
        var process = processes.get().get(account);
        if (process == null) {
          reply(client, Map.of("status", "denied"));
          // continue still leaves the try-with-resources, so the client is closed.
          continue;
        }
        try {
          var frame = parse(read(client), process);
          // A frame carrying "operation" is routed as a registration; anything else must be an
          // event.
          if (frame.has("operation")) {
            reply(client, register(frame, process, account));
          } else {
            var event = validateEvent(frame, Instant.now());
            var id = event.get("eventId").getAsString();
            reply(client, Map.of("status", enqueue(id, event.toString()), "eventId", id));
          }
        } catch (IllegalArgumentException invalid) {
          LOG.debug("Reject Appliance sidecar frame [processId={}]", process);
          reply(client, Map.of("status", "invalid"));
        }
      } catch (IOException failure) {
        // After close() the listener is closed and accept fails, so that failure is not logged.
        if (listener.isOpen()) {
          LOG.debug("Receive Appliance process report fails", failure);
        }
      }
    }
  }

  private Map<String, String> register(JsonObject frame, String process, String account) {
    try {
      // Keys must be a subset of REGISTRATION_FIELDS and include the four mandatory ones, with
      // operation exactly "mcp.register".
      if (!REGISTRATION_FIELDS.containsAll(frame.keySet())
          || !frame.keySet().containsAll(Set.of("version", "operation", "processId", "endpoint"))
          || !"mcp.register".equals(string(frame, "operation"))) {
        throw new IllegalArgumentException("Invalid MCP registration");
      }
      var authorizationSocket =
          frame.has("authorizationSocket")
              ? Path.of(string(frame, "authorizationSocket"))
              : null;
      // The supplier lets the gateway recheck later that this account still maps to the same
      // process ID.
      var saved =
          mcp.register(
              process,
              string(frame, "endpoint"),
              () -> process.equals(processes.get().get(account)),
              account,
              authorizationSocket);
      LOG.debug("Register Appliance MCP sidecar [processId={}, accepted={}]", process, saved);
      return Map.of(
          "status", saved ? "accepted" : "busy", "processId", process);
    } catch (RuntimeException invalid) {
      throw new IllegalArgumentException("Invalid MCP registration", invalid);
    }
  }

  /**
   * Collects bytes up to the first newline within a 2-second total deadline; bytes after the
   * newline are ignored.
   */
  private static String read(SocketChannel client) throws IOException {
    var bytes = new ByteArrayOutputStream();
    var buffer = ByteBuffer.allocate(1024);
    var deadline = System.nanoTime() + Duration.ofSeconds(2).toNanos();
    try (var selector = Selector.open()) {
      client.register(selector, SelectionKey.OP_READ);
      while (System.nanoTime() < deadline && !Thread.currentThread().isInterrupted()) {
        var count = client.read(buffer);
        if (count < 0) {
          throw new EOFException("Incomplete process report");
        }
        if (count == 0) {
          // Waits for the remaining time but at least 1 ms, because select(0) blocks indefinitely:
          // with 0.4 ms left, toMillis gives 0 and max raises it to 1.
          selector.select(
              Math.max(1, Duration.ofNanos(deadline - System.nanoTime()).toMillis()));
          selector.selectedKeys().clear();
          continue;
        }
        buffer.flip();
        while (buffer.hasRemaining()) {
          var next = buffer.get();
          if (next == '\n') {
            // The strict decoder reports malformed UTF-8 as a CharacterCodingException, an
            // IOException, instead of substituting characters.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
          }
          // Checked before writing, so 16384 content bytes are allowed and the next byte is
          // rejected.
          if (bytes.size() == MAX_BYTES) {
            throw new IllegalArgumentException("Process report is too large");
          }
          bytes.write(next);
        }
        buffer.clear();
      }
    }
    throw new IOException("Process report timed out or intake stopped");
  }

  /**
   * The whole line must be one JSON object with nothing after it; version must be a JSON number
   * whose text is exactly "1", so 1.0 or "1" fail; processId must equal the caller's mapped
   * process.
   */
  private static JsonObject parse(String json, String process) {
    try (var reader = new JsonReader(new StringReader(json))) {
      reader.setStrictness(Strictness.STRICT);
      var frame = readJson(reader, 0).getAsJsonObject();
      if (reader.peek() != JsonToken.END_DOCUMENT
          || !frame.get("version").isJsonPrimitive()
          || !frame.getAsJsonPrimitive("version").isNumber()
          || !frame.get("version").getAsString().equals("1")
          || !process.equals(string(frame, "processId"))) {
        throw new IllegalArgumentException();
      }
      return frame;
    } catch (IOException | RuntimeException invalid) {
      throw new IllegalArgumentException("Invalid sidecar envelope", invalid);
    }
  }

  private static JsonObject validateEvent(JsonObject event, Instant now) {
    try {
      // version and processId are already checked by parse(); here only the event's own fields are
      // validated.
      if (!FIELDS.containsAll(event.keySet())
          || !NAME.matcher(string(event, "type")).matches()
          || !SEVERITIES.contains(string(event, "severity"))) {
        throw new IllegalArgumentException();
      }
      var id = string(event, "eventId");
      var message = string(event, "message");
      var occurred = Instant.parse(string(event, "occurredAt"));
      // The round trip accepts only canonical lowercase UUID text. occurredAt may lie up to 300
      // seconds in the future. message is at most 1024 UTF-8 bytes.
      if (!UUID.fromString(id).toString().equals(id)
          || message.isBlank()
          || message.getBytes(StandardCharsets.UTF_8).length > 1024
          || occurred.isBefore(Instant.EPOCH)
          || occurred.isAfter(now.plusSeconds(300))
          || event.has("state") && !STATES.contains(string(event, "state"))
          || event.has("payload") && !event.get("payload").isJsonObject()
          || event.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
        throw new IllegalArgumentException();
      }
      return event;
    } catch (RuntimeException invalid) {
      throw new IllegalArgumentException("Invalid process report", invalid);
    }
  }

  /// Preserve ordinary JSON while rejecting duplicate keys and excessive nesting before relaying.
  private static JsonElement readJson(JsonReader reader, int depth) throws IOException {
    // Root is depth 0, so a value inside more than 32 nested containers is rejected.
    if (depth > 32) {
      throw new IllegalArgumentException("Process report is too deeply nested");
    }
    return switch (reader.peek()) {
      case BEGIN_OBJECT -> {
        var object = new JsonObject();
        reader.beginObject();
        while (reader.hasNext()) {
          var key = reader.nextName();
          // Duplicate names are rejected instead of letting a later value replace an earlier one.
          if (object.has(key)) {
            throw new IllegalArgumentException("Duplicate process report property");
          }
          object.add(key, readJson(reader, depth + 1));
        }
        reader.endObject();
        yield object;
      }
      case BEGIN_ARRAY -> {
        var array = new JsonArray();
        reader.beginArray();
        while (reader.hasNext()) {
          array.add(readJson(reader, depth + 1));
        }
        reader.endArray();
        yield array;
      }
      case STRING -> new JsonPrimitive(reader.nextString());
      // Re-parsing the literal text keeps the number as written instead of converting it to a
      // double.
      case NUMBER -> JsonParser.parseString(reader.nextString());
      case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
      case NULL -> {
        reader.nextNull();
        yield JsonNull.INSTANCE;
      }
      // Other tokens, such as the end of the document, mean no value was present.
      default -> throw new IllegalArgumentException("Expected process report value");
    };
  }

  private static String string(JsonObject object, String key) {
    // A missing key gives null and a NullPointerException; a non-primitive value throws
    // ClassCastException; callers turn both into IllegalArgumentException.
    JsonPrimitive field = object.getAsJsonPrimitive(key);
    if (!field.isString()) {
      throw new IllegalArgumentException();
    }
    return field.getAsString();
  }

  /**
   * A .rejected marker for the id wins. An identical resend is accepted again, while differing
   * content returns "conflict". New events are refused with "busy" once 1024 queue files exist,
   * counting stops at that limit.
   */
  private synchronized String enqueue(String id, String json) throws IOException {
    var file = queue.resolve(id + ".json");
    if (Files.exists(queue.resolve(id + ".rejected"))) {
      return "rejected";
    }
    if (Files.exists(file)) {
      if (!Files.readString(file).equals(json)) {
        return "conflict";
      }
    } else {
      try (var files = Files.list(queue)) {
        if (files
                .filter(path -> path.toString().endsWith(".json") || path.toString().endsWith(".rejected"))
                .limit(MAX_QUEUED)
                .count()
            >= MAX_QUEUED) {
          return "busy";
        }
      }
      ApplianceState.write(file, json.getBytes(StandardCharsets.UTF_8));
    }
    // Runs for identical resends too, so "accepted" always follows a directory sync.
    syncQueue();
    return "accepted";
  }

  private void syncQueue() throws IOException {
    try (var directory = FileChannel.open(queue, StandardOpenOption.READ)) {
      directory.force(true);
    }
  }

  private static void reply(SocketChannel client, Map<String, String> reply) throws IOException {
    var bytes = ByteBuffer.wrap((ManagementProtocol.JSON.toJson(reply) + "\n").getBytes(StandardCharsets.UTF_8));
    while (bytes.hasRemaining()) {
      // The client is non-blocking; when the send buffer is full the rest of the reply is dropped
      // instead of waiting.
      if (client.write(bytes) == 0) {
        return;
      }
    }
  }

  /**
   * Each pass sends files in name order. A status outside 204, 400, 409 and 413 stops the pass, so
   * the rest wait for the next pass, and an IOException is logged and retried. Passes are 2
   * seconds apart.
   */
  private void upload() {
    while (!Thread.currentThread().isInterrupted()) {
      try {
        for (var file : pending()) {
          if (Thread.currentThread().isInterrupted()) {
            return;
          }
          var status = relay.send(Files.readString(file));
          if (status == 204 || status == 400 || status == 409 || status == 413) {
            settle(file, status);
          } else {
            break;
          }
        }
      } catch (IOException failure) {
        LOG.debug("Relay Appliance process reports fails [outcome=retry]", failure);
      } catch (InterruptedException shutdown) {
        Thread.currentThread().interrupt();
        return;
      }
      try {
        Thread.sleep(Duration.ofSeconds(2));
      } catch (InterruptedException shutdown) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private synchronized List<Path> pending() throws IOException {
    try (var files = Files.list(queue)) {
      // Only .json files are pending; since all share one directory, sorting by path sorts by
      // event ID.
      return files.filter(path -> path.toString().endsWith(".json")).sorted().toList();
    }
  }

  private synchronized void settle(Path file, int status) throws IOException {
    if (status == 204) {
      Files.delete(file);
    } else {
      // Renaming to .rejected keeps the file counted toward MAX_QUEUED and makes later enqueue
      // calls for that id return "rejected".
      Files.move(file, file.resolveSibling(file.getFileName().toString().replace(".json", ".rejected")));
      LOG.warn("Quarantine Appliance process report [file={}, status={}]", file.getFileName(), status);
    }
    syncQueue();
  }

  @Override
  public void close() throws IOException, InterruptedException {
    // Closing listeners first makes blocked accept calls fail and ends the receive loops.
    for (var listener : listeners) {
      listener.close();
    }
    receivers.forEach(Thread::interrupt);
    uploader.interrupt();
    try {
      for (var receiver : receivers) {
        receiver.join();
      }
      uploader.join();
      for (var operationalSocket : sockets) {
        Files.deleteIfExists(operationalSocket);
      }
    } finally {
      lock.close();
    }
  }

  /**
   * send returns a status code that upload() maps to delete, quarantine or retry.
   */
  interface Relay {
    int send(String report) throws IOException, InterruptedException;
  }
}
