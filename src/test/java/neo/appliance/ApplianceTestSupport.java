package neo.appliance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.io.IOException;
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

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Shared steps of the tests: the installer stand-in, Ed25519 keys and management calls. */
final class ApplianceTestSupport {
    private ApplianceTestSupport() {}

    /** Runs stubs/provision on the directory and returns the setup code it prints. */
    static String provision(Path directory) throws Exception {
        var process = new ProcessBuilder("stubs/provision", directory.toString()).start();
        var code = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        assertEquals(0, process.waitFor());
        return code;
    }

    static KeyPair keys() throws Exception {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    static String publicKey(KeyPair keys) {
        var encoded = keys.getPublic().getEncoded();
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
    }

    static String sign(KeyPair keys, String operation, String nonce) throws Exception {
        var signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(ManagementProtocol.signingPayload(operation, Base64.getDecoder().decode(nonce)));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    static ManagementProtocol.Request request(String operation, Map<String, ?> fields) throws IOException {
        return ManagementProtocol.read(ManagementProtocol.write(ManagementProtocol.reply(operation, fields)));
    }

    /** Asks for a challenge and returns the fields of a signed answer for the given operation. */
    static Map<String, String> signed(ApplianceManagement management, KeyPair keys, String operation)
            throws Exception {
        var nonce = management.dispatch(request("challenge", Map.of("publicKey", publicKey(keys),
                "operation", operation))).getAsJsonObject("challenge").get("nonce").getAsString();
        return Map.of("nonce", nonce, "signature", sign(keys, operation, nonce));
    }

    static String type(JsonObject reply) {
        return reply.keySet().iterator().next();
    }

    /** An HTTPS client that accepts the appliance's self-signed certificate. */
    static HttpClient insecureClient() throws Exception {
        var context = SSLContext.getInstance("TLS");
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
        assertEquals(200, response.statusCode(), response.body());
        return ManagementProtocol.JSON.fromJson(response.body(), JsonObject.class);
    }
}
