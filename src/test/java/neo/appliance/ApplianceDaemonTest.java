package neo.appliance;

import static neo.appliance.ApplianceTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** The daemon as ApplianceApplication joins it, against stubs/cloud.py. */
class ApplianceDaemonTest {
    private static final String POLICY = "{\"enabled\": [\"CLIENT\", \"WEBSITE\", \"DOWNLOADS\", \"CLAUDE_EXTENSION\"],"
            + " \"mcpGateway\": true}";
    @TempDir Path state;
    private final CloudStub stub = new CloudStub();
    private final HttpClient http = HttpClient.newHttpClient();

    ApplianceDaemonTest() throws Exception {}

    @AfterEach
    void stop() {
        stub.close();
    }

    /** J1: a usage error exits with 1; the daemon starts on its state directory and stops on SIGTERM. */
    @Test
    void startsAndStopsAsAProgram() throws Exception {
        assertEquals(1, program("--website-port=80").waitFor());
        provision(state);
        stub.claimed(state, POLICY);
        var port = freePort();
        var process = program("--state-directory", state.toString(), "--nilo.appliance.website.port=" + port);
        var output = new CopyOnWriteArrayList<String>();
        Thread.startVirtualThread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8)).lines().forEach(output::add));
        try {
            await(60, () -> output.stream().anyMatch(line -> line.contains("Started ApplianceApplication")));
            await(20, () -> page(port).contains("Example Organization"));
        } finally {
            process.destroy();
        }
        assertEquals(143, process.waitFor());
        assertTrue(Files.readString(state.resolve("appliance.log")).contains("Stop Nilo Appliance"));
    }

    /** J7: a gateway request reaches the Cloud with the session's cookie and organization; sign-in ends it. */
    @Test
    void gatewayCarriesTheCloudSession() throws Exception {
        var code = provision(state);
        stub.claimed(state, POLICY);
        try (var daemon = daemon()) {
            var management = daemon.getBean(ApplianceManagement.class);
            var admin = enrollAdmin(management, code);
            var token = management.dispatch(request("openCloudSession", signed(management, admin, "cloudSession")))
                    .getAsJsonObject("cloudSession").get("session").getAsString();
            await(20, daemon.getBean(ApplianceHttpsServer.class)::active);
            var client = insecureClient();
            var echo = ManagementProtocol.JSON.fromJson(gateway(client, "/notes", token).body(), JsonObject.class);
            assertEquals(stub.state().get("tenant").getAsString(), echo.get("organization").getAsString());
            assertTrue(echo.get("session").getAsBoolean());
            assertTrue(echo.getAsJsonObject("cookies").has("nilo_release_blue"));

            assertEquals(401, gateway(client, "/notes", "other").statusCode());
            assertEquals(404, gateway(client, "/appliance/other", token).statusCode());
            assertEquals(404, gateway(client, "/mcp", token).statusCode());
            assertEquals(400, gateway(client, "/a/%2e%2e/notes", token).statusCode());
            assertEquals(403, gateway(client, "/organizations/" + UUID.randomUUID() + "/notes", token).statusCode());
            var moved = gateway(client, "/notes?redirect=" + stub.origin + "/inbox", token);
            assertEquals("/inbox", moved.headers().firstValue("Location").orElseThrow());
            assertEquals(502, gateway(client, "/notes?redirect=http://elsewhere.example/", token).statusCode());

            assertEquals(401, gateway(client, "/notes?redirect=/public/signin", token).statusCode());
            assertEquals(401, gateway(client, "/notes", token).statusCode());
        }
    }

    /** J8: a site refresh puts the organization and services on the page; a restart restores them. */
    @Test
    void websiteShowsTheSiteAndRestoresItAfterARestart() throws Exception {
        provision(state);
        stub.claimed(state, POLICY);
        var port = freePort();
        try (var _ = daemon("nilo.appliance.development.website-port", Integer.toString(port))) {
            await(20, () -> page(port).contains("Team wiki"));
        }
        stub.close();
        try (var _ = daemon("nilo.appliance.development.website-port", Integer.toString(port))) {
            await(20, () -> page(port).contains("Example Organization"));
            assertTrue(page(port).contains("https://calendar.example.org/"));
        }
        assertTrue(Files.readString(state.resolve("website.json")).contains("Team wiki"));
    }

    /** J9: the extension bundle points its bridge at the MCP endpoint on the private address. */
    @Test
    void extensionBundlePointsAtThePrivateAddress() throws Exception {
        provision(state);
        stub.claimed(state, POLICY);
        stub.operator("mcp", "{\"gatewayEnabled\": true}");
        var port = freePort();
        try (var _ = daemon("nilo.appliance.website.port", Integer.toString(port))) {
            var url = "http://127.0.0.1:" + port + ApplianceClaudeExtension.PATH;
            await(20, () -> get(url) instanceof HttpResponse<String> ok && ok.statusCode() == 200);
            var entries = new HashMap<String, String>();
            try (var zip = new ZipInputStream(new ByteArrayInputStream(
                    http.send(HttpRequest.newBuilder(URI.create(url)).build(),
                            HttpResponse.BodyHandlers.ofByteArray()).body()))) {
                for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            assertTrue(entries.get("manifest.json").contains("http://10.203.0.2:" + port + "/mcp"));
            assertTrue(entries.get("bridge.mjs").contains("process.stdin"));
        }
    }

    /** J10, J13: a sidecar registered on the process-events socket is federated behind /mcp (its id escaped in the
     *  tool prefix); its event reaches the Cloud. */
    @Test
    void gatewayFederatesARegisteredSidecar() throws Exception {
        var socket = mcpDaemonState();
        var port = freePort();
        try (var _ = daemon("nilo.appliance.development.website-port", Integer.toString(port),
                "nilo.appliance.process-events.socket", socket, "nilo.appliance.process-events.senders", "root:files.v2")) {
            var mcp = "http://127.0.0.1:" + port + "/mcp";
            await(20, () -> rpc(mcp, null, "tools/list", "{}").body().contains("hello"));
            var changes = new CopyOnWriteArrayList<String>();
            http.sendAsync(HttpRequest.newBuilder(URI.create(mcp)).header("Accept", "text/event-stream").build(),
                    HttpResponse.BodyHandlers.ofLines()).thenAccept(stream -> stream.body().forEach(changes::add));
            await(10, () -> !changes.isEmpty());
            var sidecar = script("python3", "stubs/mcp-sidecar.py", "--socket", socket, "--process-id", "files.v2",
                    "--event", "Backup finished");
            try {
                await(20, () -> rpc(mcp, null, "tools/list", "{}").body().contains("files_dv2__add"));
                assertTrue(rpc(mcp, null, "tools/call", "{\"name\": \"files_dv2__add\", \"arguments\": {\"a\": 40, \"b\": 2}}")
                        .body().contains("\"42\""));
                assertTrue(rpc(mcp, null, "prompts/get", "{\"name\": \"files_dv2__summarize\", \"arguments\": {\"topic\": \"mail\"}}")
                        .body().contains("Summarize mail"));
                assertTrue(rpc(mcp, null, "resources/read", "{\"uri\": \"note://files.v2/welcome\"}")
                        .body().contains("Note welcome from files.v2"));
                await(10, () -> changes.stream().anyMatch(line -> line.contains("tools/list_changed")));
                await(20, () -> stub.state().toString().contains("Backup finished"));
            } finally {
                sidecar.destroy();
            }
        }
    }

    /** J11: with an authority declared, callers need its token and each sidecar gets its own grant. */
    @Test
    void gatewayAsksTheAuthorityForEachCaller() throws Exception {
        var socket = mcpDaemonState();
        var run = Path.of(socket).getParent();
        Files.setPosixFilePermissions(state, PosixFilePermissions.fromString("rwx--x--x"));
        Files.setPosixFilePermissions(run, PosixFilePermissions.fromString("rwxr-x---"));
        Files.getFileAttributeView(run, PosixFileAttributeView.class).setGroup(
                run.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByGroupName("nogroup"));
        var enrollment = Files.createDirectories(state.resolve("enrollment"));
        Files.writeString(enrollment.resolve("auth.properties"),
                "version=1\naccount=root\nprocess-id=auth\nmcp-authorization=authority\n");
        var authoritySocket = state.resolve("authority.sock").toString();
        var port = freePort();
        try (var _ = daemon("nilo.appliance.development.website-port", Integer.toString(port),
                "nilo.appliance.process-events.socket", socket, "nilo.appliance.process-events.senders", "nobody:demo",
                "nilo.appliance.process-events.enrollment-directory", enrollment.toString());
             var processes = new Processes()) {
            processes.add(script("python3", "stubs/mcp-authority.py", "--socket", authoritySocket, "--token", "member-token"));
            processes.add(script("python3", "stubs/mcp-sidecar.py", "--socket", socket, "--process-id", "auth",
                    "--authorization-socket", authoritySocket));
            processes.add(script("setpriv", "--reuid=nobody", "--regid=nogroup", "--clear-groups",
                    "/usr/bin/python3", Path.of("stubs/mcp-sidecar.py").toAbsolutePath().toString(),
                    "--socket", socket, "--process-id", "demo"));
            var mcp = "http://127.0.0.1:" + port + "/mcp";
            await(20, () -> rpc(mcp, "member-token", "tools/list", "{}").body().contains("demo__caller"));
            var refused = rpc(mcp, "forged", "tools/list", "{}");
            assertEquals(401, refused.statusCode());
            assertTrue(refused.headers().firstValue("WWW-Authenticate").orElseThrow().contains("resource_metadata="));
            assertEquals(401, rpc(mcp, null, "tools/list", "{}").statusCode());
            assertTrue(get("http://127.0.0.1:" + port + "/.well-known/oauth-protected-resource/mcp").body()
                    .contains("/mcp"));
            var demo = rpc(mcp, "member-token", "tools/call", "{\"name\": \"demo__caller\", \"arguments\": {}}").body();
            var auth = rpc(mcp, "member-token", "tools/call", "{\"name\": \"auth__caller\", \"arguments\": {}}").body();
            assertTrue(demo.contains("Bearer "), demo);
            assertTrue(auth.contains("Bearer "), auth);
            assertNotEquals(demo, auth);
        }
    }

    /** J12: a capture armed by the Cloud records the calls, is reported and, once acknowledged, removed. */
    @Test
    void capturesCallsForTheCloud() throws Exception {
        provision(state);
        stub.claimed(state, POLICY);
        var capture = UUID.randomUUID().toString();
        stub.operator("mcp", "{\"gatewayEnabled\": true}");
        stub.operator("capture", "{\"level\": \"DEBUG\", \"captureId\": \"" + capture + "\"}");
        var port = freePort();
        try (var _ = daemon("nilo.appliance.development.website-port", Integer.toString(port))) {
            var mcp = "http://127.0.0.1:" + port + "/mcp";
            await(20, () -> Files.exists(state.resolve("mcp-capture.json")));
            for (var call = 0; call < 20; call++) rpc(mcp, null, "tools/call", "{\"name\": \"hello\", \"arguments\": {}}");
            stub.wake();
            await(20, () -> stub.state().getAsJsonArray("captureReports").toString().contains(capture));
            await(20, () -> !Files.exists(state.resolve("mcp-capture.json")));
        }
    }

    /** J16: a model command with cached weights starts the runtime; weights that fail verification leave it running. */
    @Test
    void runsTheCommandedModelAndKeepsItWhenTheNextFails() throws Exception {
        var revision = modelDaemonState();
        try (var _ = daemon("nilo.appliance.metal-runtime", Path.of("stubs/metal-runtime.py").toAbsolutePath().toString())) {
            await(30, () -> stub.device().toString().contains("\"" + revision + "\",\"status\":\"ACTIVE\""));
            assertTrue(stub.device().toString().contains("\"model\":\"test-model\""));
            var failing = UUID.randomUUID().toString();
            stub.operator("policy", modelPolicy("other-model", "0".repeat(64), 1024, failing));
            stub.wake();
            await(30, () -> stub.device().toString().contains("\"" + failing + "\",\"status\":\"FAILED\""));
            assertTrue(stub.device().toString().contains("\"model\":\"test-model\""));
        }
    }

    /** J17: a claimed email work item is answered by the local model and completed. */
    @Test
    void completesEmailWorkWithTheLocalModel() throws Exception {
        modelDaemonState();
        stub.operator("email-work", "{\"prompt\": \"{\\\"messages\\\": [{\\\"role\\\": \\\"user\\\", "
                + "\\\"content\\\": \\\"Can we meet on Monday?\\\"}]}\", \"budgetMs\": 60000}");
        try (var _ = daemon("nilo.appliance.metal-runtime", Path.of("stubs/metal-runtime.py").toAbsolutePath().toString())) {
            await(60, () -> stub.state().getAsJsonArray("emailResults").size() == 1);
            assertTrue(stub.state().getAsJsonArray("emailResults").toString().contains("Can we meet on Monday?"));
        }
    }

    /** J18: the Cloud's mail setup starts Dovecot on the private address; turning MAIL off stops it. */
    @Test
    void hostsMailForTheCloudSetup() throws Exception {
        provision(state);
        var tls = Files.createDirectories(state.resolve("tls"));
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=mail.example.org",
                "-addext", "subjectAltName=DNS:mail.example.org", "-keyout", tls.resolve("key.pem").toString(),
                "-out", tls.resolve("cert.pem").toString());
        var hash = new String(new ProcessBuilder("openssl", "passwd", "-6", "secret").start().getInputStream()
                .readAllBytes(), StandardCharsets.UTF_8).strip();
        Files.writeString(tls.resolve("accounts"), "alice@example.org:{SHA512-CRYPT}" + hash + "\n");
        stub.operator("mail", "{\"domain\": \"example.org\", \"hostname\": \"mail.example.org\"}");
        stub.claimed(state, "{\"enabled\": [\"MAIL\"]}");
        try (var _ = daemon("nilo.appliance.dovecot.binary", Path.of("stubs/dovecot.py").toAbsolutePath().toString(),
                "nilo.appliance.dovecot.certificate", tls.resolve("cert.pem").toString(),
                "nilo.appliance.dovecot.key", tls.resolve("key.pem").toString(),
                "nilo.appliance.dovecot.accounts", tls.resolve("accounts").toString(),
                "nilo.appliance.dovecot.address", "10.203.0.2")) {
            await(40, () -> "READY".equals(stub.state().getAsJsonObject("mail").get("stage").getAsString()));
            assertTrue(Files.readString(state.resolve("mail-hosting.json")).contains("mail.example.org"));
            assertTrue(dovecotRunning());
            stub.operator("policy", "{\"enabled\": []}");
            stub.wake();
            await(30, () -> !dovecotRunning());
        }
    }

    private ConfigurableApplicationContext daemon(String... properties) {
        var settings = new HashMap<String, Object>(Map.of("spring.config.name", "nilo-appliance",
                "nilo.appliance.state-directory", state.toString(), "nilo.appliance.cloud.origin", stub.origin));
        for (var index = 0; index < properties.length; index += 2) settings.put(properties[index], properties[index + 1]);
        return new SpringApplicationBuilder(ApplianceApplication.class)
                .web(WebApplicationType.NONE).properties(settings).run();
    }

    /** A claimed state directory whose Cloud enables the gateway and registered sidecars; returns the socket path. */
    private String mcpDaemonState() throws Exception {
        provision(state);
        stub.claimed(state, POLICY);
        stub.operator("mcp", "{\"gatewayEnabled\": true, \"useRegisteredSidecars\": true}");
        return Files.createDirectories(state.resolve("run"), PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rwx------"))).resolve("events.sock").toString();
    }

    private HttpResponse<String> rpc(String url, String token, String method, String params) {
        var request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(
                        "{\"jsonrpc\": \"2.0\", \"id\": 1, \"method\": \"" + method + "\", \"params\": " + params + "}"));
        if (token != null) request.header("Authorization", "Bearer " + token);
        try {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception unavailable) {
            throw new AssertionError(unavailable);
        }
    }

    /** Stand-in processes stopped together. */
    private static final class Processes extends ArrayList<Process> implements AutoCloseable {
        @Override
        public void close() {
            forEach(Process::destroy);
        }
    }

    /** A claimed state directory with cached weights and a policy commanding them; returns the command's revision. */
    private String modelDaemonState() throws Exception {
        provision(state);
        var weights = ApplianceCrypto.randomBytes();
        var sha256 = ApplianceCrypto.hash(weights);
        Files.write(Files.createDirectories(state.resolve("models")).resolve(sha256 + ".gguf"), weights);
        var revision = UUID.randomUUID().toString();
        stub.claimed(state, modelPolicy("test-model", sha256, weights.length, revision));
        return revision;
    }

    private static String modelPolicy(String name, String sha256, int bytes, String revision) {
        return "{\"enabled\": [\"EMAIL\"], \"manualModelSelection\": true, \"model\": {\"revision\": \"" + revision
                + "\", \"model\": {\"name\": \"" + name + "\", \"source\": \"https://huggingface.co/example/model/resolve/"
                + "0".repeat(40) + "/model.gguf\", \"bytes\": " + bytes + ", \"sha256\": \"" + sha256
                + "\", \"contextTokens\": 4096, \"reasoning\": \"OFF\"}}}";
    }

    private boolean dovecotRunning() {
        return ProcessHandle.allProcesses().anyMatch(process -> process.info().commandLine().orElse("")
                .contains(state.resolve("mail").resolve("dovecot.conf").toString()));
    }

    private static void run(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    private Process program(String... arguments) throws Exception {
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ApplianceApplication.class.getName()));
        command.addAll(List.of(arguments));
        var builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("NILO_APPLIANCE_CLOUD_ORIGIN", stub.origin);
        return builder.start();
    }

    private HttpResponse<String> gateway(HttpClient client, String path, String token) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:8443" + path))
                .header("Cookie", "nilo-appliance-session=" + token).build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String url) {
        try {
            return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception unavailable) {
            return null;
        }
    }

    private String page(int port) {
        var response = get("http://127.0.0.1:" + port + "/");
        return response == null ? "" : response.body();
    }

    private static int freePort() throws Exception {
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
