/*
 * Tests the local intake of process reports over a Unix domain socket, the registration of MCP
 * sidecars, and sidecar enrollment from declaration files. The first test starts
 * ApplianceProcessEvents on a socket in the temporary directory with a fixed account-to-process
 * map and a relay that records each report and answers 204. It then talks to the intake with send,
 * one newline-terminated JSON frame per connection. The other tests call
 * ApplianceMcpGateway.register and ApplianceSidecarEnrollment directly, expecting
 * IllegalArgumentException or an empty map wherever a rule is broken.
 */
package neo.appliance;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that process events (J13), sidecar registration (J10) and enrollment (J11) rest on. */
class ApplianceProcessEventsTest {
    @TempDir Path directory;

    @Test
    void validatesReportsAndKeepsEachEventIdOnce() throws Exception {
        var relayed = new CopyOnWriteArrayList<String>();
        var socket = directory.resolve("events.sock");
        var mcp = new ApplianceMcpGateway(null, () -> null);
        // The map pairs root with process demo, so only reports naming demo pass, and the relay
        // records every report that leaves the queue.
        var intake = new ApplianceProcessEvents(socket, directory.resolve("queue"), () -> Map.of("root", "demo"),
                report -> { relayed.add(report); return 204; }, mcp);
        try {
            var id = UUID.randomUUID().toString();
            var report = event(id, "demo", "Backup finished");
            // Resending the identical report is accepted again, but the same id with a different
            // message is a conflict. The relay still receives only one report, so each event id is
            // kept once.
            assertEquals("accepted", send(socket, report).get("status").getAsString());
            assertEquals("accepted", send(socket, report).get("status").getAsString());
            assertEquals("conflict", send(socket, event(id, "demo", "Backup failed")).get("status").getAsString());
            // A process missing from the map is invalid, and so is an id written in upper case.
            assertEquals("invalid", send(socket, event(UUID.randomUUID().toString(), "other", "Hello")).get("status").getAsString());
            assertEquals("invalid", send(socket, event(id.toUpperCase(), "demo", "Hello")).get("status").getAsString());
            // The relay may run after the reply is sent, so the test polls for up to 10 s until
            // the single report arrives.
            ApplianceTestSupport.await(10, () -> relayed.size() == 1);
            assertTrue(relayed.getFirst().contains("Backup finished"));
            assertEquals("invalid", send(socket, "{\"version\": 1, \"operation\": \"mcp.register\", \"processId\": \"demo\","
                    + " \"endpoint\": \"http://localhost:8080/mcp\"}").get("status").getAsString());
            assertEquals("accepted", send(socket, "{\"version\": 1, \"operation\": \"mcp.register\", \"processId\": \"demo\","
                    + " \"endpoint\": \"http://127.0.0.1:8080/mcp\"}").get("status").getAsString());
        } finally {
            intake.close();
        }
    }

    @Test
    void gatewayRefusesSidecarsOffLoopbackAndUnapprovedAuthorities() {
        var mcp = new ApplianceMcpGateway(null, () -> null);
        // Each call breaks one rule: an upper-case process id, an endpoint without a port, a
        // doubled slash in the path, and a five-argument registration naming an authority that is
        // not approved.
        assertThrows(IllegalArgumentException.class, () -> mcp.register("Demo", "http://127.0.0.1:8080/mcp"));
        assertThrows(IllegalArgumentException.class, () -> mcp.register("demo", "http://127.0.0.1/mcp"));
        assertThrows(IllegalArgumentException.class, () -> mcp.register("demo", "http://127.0.0.1:8080//mcp"));
        assertThrows(IllegalArgumentException.class, () -> mcp.register("demo", "http://127.0.0.1:8080/mcp",
                () -> true, "root", Path.of("/run/authority.sock")));
    }

    @Test
    void enrollmentDeniesEverythingWhenADeclarationIsUnsafe() throws Exception {
        // Both specs are refused at construction: the first has no process after the account, and
        // the second lists two accounts for the process demo.
        assertThrows(IllegalArgumentException.class, () -> new ApplianceSidecarEnrollment("root", null));
        assertThrows(IllegalArgumentException.class, () -> new ApplianceSidecarEnrollment("root:demo,nobody:demo", null));
        var declarations = Files.createDirectories(directory.resolve("enrollment"));
        var enrollment = new ApplianceSidecarEnrollment("nobody:demo", declarations);
        var declaration = Files.writeString(declarations.resolve("auth.properties"),
                "version=1\naccount=root\nprocess-id=auth\nmcp-authorization=authority\n");
        // The declaration adds root with process auth beside the nobody mapping from the spec, and
        // its mcp-authorization line makes auth the authority for root.
        assertEquals(Map.of("nobody", "demo", "root", "auth"), enrollment.get());
        assertEquals(new ApplianceMcpAuthorization.Authority("auth", "root"), enrollment.authority());
        // Once the file is group-writable the whole result is empty and authority throws, so one
        // unsafe declaration also removes the mapping that came from the spec.
        Files.setPosixFilePermissions(declaration, PosixFilePermissions.fromString("rw-rw-r--"));
        assertEquals(Map.of(), enrollment.get());
        assertThrows(RuntimeException.class, enrollment::authority);
        Files.setPosixFilePermissions(declaration, PosixFilePermissions.fromString("rw-r--r--"));
        // A declaration that names account twice empties the result as well.
        Files.writeString(declaration, "version=1\naccount=root\nprocess-id=auth\naccount=nobody\n");
        assertEquals(Map.of(), enrollment.get());
    }

    private static String event(String id, String process, String message) {
        return "{\"version\": 1, \"eventId\": \"" + id + "\", \"processId\": \"" + process + "\", \"occurredAt\": \""
                + Instant.now() + "\", \"type\": \"started\", \"severity\": \"info\", \"message\": \"" + message + "\"}";
    }

    /**
     * Opens a fresh connection for each frame and reads to end of stream, so the reply is whatever
     * the intake writes before closing the connection.
     */
    private static JsonObject send(Path socket, String frame) throws IOException {
        try (var channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            channel.connect(UnixDomainSocketAddress.of(socket));
            channel.write(ByteBuffer.wrap((frame + "\n").getBytes(StandardCharsets.UTF_8)));
            var reply = new String(java.nio.channels.Channels.newInputStream(channel).readAllBytes(), StandardCharsets.UTF_8);
            return ManagementProtocol.JSON.fromJson(reply.strip(), JsonObject.class);
        }
    }
}
