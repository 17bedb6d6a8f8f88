/*
 * Holds the helpers the appliance tests share: running the provision script, making Ed25519 keys
 * and answering sign-in challenges, sending management requests through dispatch or over HTTPS,
 * polling for a condition, and starting helper scripts. CloudStub runs stubs/cloud.py as a child
 * process, learns its origin from the first output line, and then drives it over HTTP through its
 * operator paths. claimed chains those calls with ApplianceCloud in the order an appliance is
 * announced, claimed and given its policy.
 */
package neo.appliance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Shared steps of the tests: the installer stand-in, Ed25519 keys and management calls. */
final class ApplianceTestSupport {
    private ApplianceTestSupport() {}

    /** Runs stubs/provision on the directory and returns the setup code it prints. */
    static String provision(Path directory) throws Exception {
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe
        // while the test waits for it to exit.
        var process = new ProcessBuilder("stubs/provision", directory.toString()).start();
        var code = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        assertEquals(0, process.waitFor());
        return code;
    }

    static KeyPair keys() throws Exception {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    static String publicKey(KeyPair keys) {
        // getEncoded returns the X.509 form, whose last 32 bytes are the raw Ed25519 public key
        // that the management requests carry.
        var encoded = keys.getPublic().getEncoded();
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
    }

    static String sign(KeyPair keys, String operation, String nonce) throws Exception {
        var signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        // The signature covers signingPayload built from the operation name and the decoded nonce
        // bytes, not the nonce text.
        signer.update(ManagementProtocol.signingPayload(operation, Base64.getDecoder().decode(nonce)));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    static ManagementProtocol.Request request(String operation, Map<String, ?> fields) throws IOException {
        // Serializes the reply-shaped object and parses it back, so dispatch receives a Request
        // built the same way as one read from the wire.
        return ManagementProtocol.read(ManagementProtocol.write(ManagementProtocol.reply(operation, fields)));
    }

    /** Asks for a challenge and returns the fields of a signed answer for the given operation. */
    static Map<String, String> signed(ApplianceManagement management, KeyPair keys, String operation)
            throws Exception {
        var nonce = management.dispatch(request("challenge", Map.of("publicKey", publicKey(keys),
                "operation", operation))).getAsJsonObject("challenge").get("nonce").getAsString();
        return Map.of("nonce", nonce, "signature", sign(keys, operation, nonce));
    }

    /** Enrolls a new admin key with the installer's setup code and returns the key. */
    static KeyPair enrollAdmin(ApplianceManagement management, String setupCode) throws Exception {
        var admin = keys();
        assertEquals("admin", type(management.dispatch(request("enrollAdmin", Map.of(
                "code", setupCode, "email", "admin@example.org", "publicKey", publicKey(admin))))));
        return admin;
    }

    static String type(JsonObject reply) {
        // A reply carries its type as its first key, for example admin or invalidCredentials.
        return reply.keySet().iterator().next();
    }

    /** An HTTPS client that accepts the appliance's self-signed certificate. */
    static HttpClient insecureClient() throws Exception {
        var context = SSLContext.getInstance("TLS");
        // Every check method is empty, so any server certificate chain is accepted.
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return HttpClient.newBuilder().sslContext(context).build();
    }

    static JsonObject post(HttpClient client, int port, JsonObject body) throws Exception {
        var response = client.send(HttpRequest.newBuilder(
                        URI.create("https://127.0.0.1:" + port + ApplianceHttpsServer.MANAGEMENT_PATH))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the test with the body as its message, while refusals
        // such as invalidSetupCode still arrive with status 200.
        assertEquals(200, response.statusCode(), response.body());
        return ManagementProtocol.JSON.fromJson(response.body(), JsonObject.class);
    }

    /** Waits up to the given seconds for the condition. */
    static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Uses nanoTime so that clock changes cannot shorten or stretch the wait, and checks the
        // condition before the first 100 ms sleep.
        var deadline = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("Condition not met in " + seconds + " s");
            Thread.sleep(100);
        }
    }

    /** Starts a stand-in script, returns once it printed its first line. */
    static Process script(String... command) throws IOException {
        // Standard error is merged into standard output, and after the first line a virtual thread
        // drains the rest so the script never blocks on a full pipe.
        var process = new ProcessBuilder(command).redirectErrorStream(true).start();
        var output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        var first = output.readLine();
        if (first == null) throw new IOException("Stand-in did not start: " + String.join(" ", command));
        Thread.startVirtualThread(() -> output.lines().forEach(line -> {}));
        return process;
    }

    /** stubs/cloud.py on a free loopback port, with its operator API. */
    static final class CloudStub implements AutoCloseable {
        /**
         * Captures the port from the loopback origin that the script prints on its first line.
         */
        private static final Pattern PORT = Pattern.compile("http://127\\.0\\.0\\.1:([0-9]+)");
        private final Process process;
        private final HttpClient http = HttpClient.newHttpClient();
        final String origin;

        CloudStub() throws IOException {
            // With --port 0, the port actually used is known only from the first output line,
            // while standard error goes to the test's own error stream.
            var builder = new ProcessBuilder("python3", "stubs/cloud.py", "--port", "0")
                    .redirectError(ProcessBuilder.Redirect.INHERIT);
            builder.environment().put("CLOUD_STUB_QUIET", "1");
            process = builder.start();
            var first = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // A missing first line is matched as empty text, so it fails with IOException rather
            // than NullPointerException.
            var port = PORT.matcher(first == null ? "" : first);
            if (!port.find()) throw new IOException("Cloud stand-in did not start: " + first);
            origin = "http://127.0.0.1:" + port.group(1);
        }

        HttpResponse<String> get(String path) throws Exception {
            return http.send(HttpRequest.newBuilder(URI.create(origin + path)).build(), HttpResponse.BodyHandlers.ofString());
        }

        void operator(String name, String json) throws Exception {
            var response = http.send(HttpRequest.newBuilder(URI.create(origin + "/operator/" + name))
                    .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(204, response.statusCode(), response.body());
        }

        /**
         * Wraps any failure in AssertionError so callers need not declare it, whereas
         * announcements and controls map failures to -1 so that await can keep polling.
         */
        JsonObject state() {
            try {
                return ManagementProtocol.JSON.fromJson(get("/operator/state").body(), JsonObject.class);
            } catch (Exception unavailable) {
                throw new AssertionError(unavailable);
            }
        }

        /** The only appliance the stand-in knows of. */
        JsonObject device() {
            return state().getAsJsonObject("devices").entrySet().iterator().next().getValue().getAsJsonObject();
        }

        int announcements() {
            try { return device().get("announcements").getAsInt(); } catch (Exception unavailable) { return -1; }
        }

        int controls() {
            try { return state().get("controlChannels").getAsInt(); } catch (Exception unavailable) { return -1; }
        }

        /** Sends config.available once the appliance's control channel is connected, so it announces now. */
        void wake() throws Exception {
            // Waits up to 20 s for exactly one control channel, because config.available is sent
            // only after the appliance has connected.
            ApplianceTestSupport.await(20, () -> controls() == 1);
            operator("config-available", "{}");
        }

        /** Claims the appliance with the claim code it announced last, as its owner would. */
        void claim() throws Exception {
            // Opens the link page with the claimCode that the operator state holds for the device.
            assertEquals(200, get("/appliance/link?code=" + device().get("claimCode").getAsString()).statusCode());
        }

        /** An appliance cloud on the directory, announced and claimed, with the policy applied. */
        ApplianceCloud claimed(Path state, String policy) throws Exception {
            // Order matters: the policy is set before the appliance starts, the first
            // refreshAnnouncement yields the claim code that claim reads, and the announcement
            // refreshed after the claim is what refreshServicePolicy receives.
            operator("policy", policy);
            var cloud = new ApplianceCloud(state, origin, () -> false);
            cloud.configureServices(false, java.util.Set.of(), applied -> {});
            cloud.refreshAnnouncement();
            claim();
            cloud.refreshServicePolicy(cloud.refreshAnnouncement());
            return cloud;
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
