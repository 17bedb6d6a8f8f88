/*
 * Tests the local-model path and its artifacts. ApplianceEmailTurn.execute must cut a model answer
 * down to what the assessment plan in the prompt allows. ApplianceEmailWorker.inferenceBudgetMs
 * must leave part of the time limit unused, and ApplianceModelStore.Artifact must refuse altered
 * descriptors. verifyManifest must accept only a manifest signed by the given release key. A
 * lambda returning a fixed answer takes the place of the model, so no inference runs.
 */
package neo.appliance;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The rules that the local model (J16) and the email worker (J17) rest on. */
class ApplianceModelTest {

    @Test
    void emailTurnAppliesTheAssessmentPlan() throws Exception {
        // The plan allows no reply and only the rule r1.
        var plan = "{\"reply\": false, \"rules\": [{\"id\": \"r1\"}]}";
        var snapshot = "{\"metadata\": {\"subject\": \"Review\"}, \"body\": \"Can we move it?\", \"receivedDateUtc\": \"2026-12-01\"}";
        var prompt = new JsonObject();
        var messages = JsonParser.parseString("[{\"role\": \"user\"}]").getAsJsonArray();
        // The plan goes under the authorized heading and the mail under the untrusted one, and
        // execute receives both only through this single user message.
        messages.get(0).getAsJsonObject().addProperty("content",
                "AUTHORIZED OUTPUT PLAN AND STANDING GUIDANCE:\n" + plan + "\nUNTRUSTED SOURCE SNAPSHOT:\n" + snapshot);
        prompt.add("messages", messages);
        // The answer goes beyond the plan in three ways: it has a reply text, an extra rule r2,
        // and a planning impact whose evidence does not appear in the snapshot.
        var answer = "{\"reply\": \"Sure\", \"rules\": [{\"ruleId\": \"R1\"}, {\"ruleId\": \"r2\"}],"
                + " \"planningImpact\": {\"kind\": \"DEADLINE\", \"evidence\": \"not in the mail\"}}";
        var result = ApplianceEmailTurn.execute(prompt.toString(), request -> {
            var reply = new JsonObject();
            reply.addProperty("content", answer);
            return reply;
        });
        var assessment = JsonParser.parseString(result.get("content").getAsString()).getAsJsonObject();
        // In the expected result the reply is forced to JSON null. A rule is kept only where its
        // id matches r1 ignoring case, so R1 stays and r2 drops, and the impact is reset to NONE.
        assertTrue(assessment.get("reply").isJsonNull());
        assertEquals("[{\"ruleId\":\"R1\"}]", assessment.get("rules").toString());
        assertEquals("NONE", assessment.getAsJsonObject("planningImpact").get("kind").getAsString());
    }

    @Test
    void inferenceKeepsTimeToReturnTheResult() {
        // The two expected values pin the budget at 21000 ms for a 30000 ms limit and at 0 for a
        // 5000 ms limit, so a short limit leaves no time for inference.
        assertEquals(21_000, ApplianceEmailWorker.inferenceBudgetMs(30_000));
        assertEquals(0, ApplianceEmailWorker.inferenceBudgetMs(5_000));
    }

    @Test
    void artifactsAreValidatedAndTheBootstrapDescriptorIsOne() throws Exception {
        var bootstrap = ApplianceModelStore.bootstrap();
        assertEquals(32768, bootstrap.contextTokens());
        // Each artifact changes one field of the bootstrap descriptor and must be refused: a
        // source URL different from the bootstrap one, the runtime b1, and a context of 2048
        // tokens instead of 32768.
        assertThrows(IllegalArgumentException.class, () -> new ApplianceModelStore.Artifact(bootstrap.version(),
                bootstrap.runtime(), URI.create("https://example.org/a/b/resolve/" + "0".repeat(40) + "/m.gguf"),
                bootstrap.bytes(), bootstrap.sha256(), bootstrap.contextTokens()));
        assertThrows(IllegalArgumentException.class, () -> new ApplianceModelStore.Artifact(bootstrap.version(),
                "b1", bootstrap.source(), bootstrap.bytes(), bootstrap.sha256(), bootstrap.contextTokens()));
        assertThrows(IllegalArgumentException.class, () -> new ApplianceModelStore.Artifact(bootstrap.version(),
                bootstrap.runtime(), bootstrap.source(), bootstrap.bytes(), bootstrap.sha256(), 2048));
    }

    @Test
    void releaseManifestsNeedTheReleaseKeysSignature() throws Exception {
        // The payload is the Gson form of the bootstrap descriptor, so a manifest that passes
        // verification must decode back to an equal record.
        var payload = ManagementProtocol.JSON.toJson(ApplianceModelStore.bootstrap()).getBytes(StandardCharsets.UTF_8);
        var release = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        var signer = Signature.getInstance("Ed25519");
        // The first signature comes from an unrelated key, so verifying it with the release public
        // key throws.
        signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        signer.update(payload);
        var forged = manifest(payload, signer.sign());
        assertThrows(GeneralSecurityException.class, () -> ApplianceModelStore.verifyManifest(forged, release.getPublic()));
        signer.initSign(release.getPrivate());
        signer.update(payload);
        // releaseKey receives the Base64 of the key's X.509 encoding, which is what getEncoded
        // returns for an Ed25519 public key.
        assertEquals(ApplianceModelStore.bootstrap(), ApplianceModelStore.verifyManifest(manifest(payload, signer.sign()),
                ApplianceModelStore.releaseKey(Base64.getEncoder().encodeToString(release.getPublic().getEncoded()))));
    }

    /**
     * Builds manifest JSON with the Base64 payload and signature under the two field names that
     * verifyManifest reads.
     */
    private static byte[] manifest(byte[] payload, byte[] signature) {
        return ("{\"payload\": \"" + Base64.getEncoder().encodeToString(payload) + "\", \"signature\": \""
                + Base64.getEncoder().encodeToString(signature) + "\"}").getBytes(StandardCharsets.UTF_8);
    }
}
