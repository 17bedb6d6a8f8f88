/*
 * Fetches, verifies and caches GGUF model weight files described by Artifact records, and
 * remembers which artifacts are current and previous. An artifact comes either from a packaged
 * JSON resource or from an HTTPS channel whose manifest carries an Ed25519 signature over its
 * payload. prepare downloads the weights into the cache under a name built from their SHA-256,
 * checking size and hash before an atomic move. confirm writes the chosen Selection to
 * selection.json, selection reads it back, and retain deletes other .gguf files. Every HTTP
 * transfer goes through receive, which enforces status, byte limit and timeout.
 */
package neo.appliance;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceModelStore {

    /**
     * The compact Artifact constructor accepts only this build or the one below as an artifact's
     * runtime.
     */
    static final String RUNTIME_BUILD = "b12617";
    private static final String PREVIOUS_RUNTIME_BUILD = "b12110";

    private static final Logger LOG = LoggerFactory.getLogger(ApplianceModelStore.class);
    private static final Gson JSON = new Gson();
    private static final int MANIFEST_LIMIT = 16 * 1024;
    /**
     * 128 GiB, that is 137,438,953,472 bytes; the upper bound for Artifact.bytes and so for the
     * download limit in prepare.
     */
    static final long MAX_MODEL_BYTES = 128L * 1024 * 1024 * 1024;
    static final int MIN_CONTEXT_TOKENS = 4096;
    static final int MAX_CONTEXT_TOKENS = 32768;
    static final int MIN_PROBE_TOKENS = 96;
    static final int MAX_PROBE_TOKENS = 512;

    record Artifact(
        String version,
        String runtime,
        URI source,
        long bytes,
        String sha256,
        int contextTokens,
        String reasoningEffort,
        Integer probeTokens,
        Boolean thinking
    ) {
        Artifact(String version, String runtime, URI source, long bytes, String sha256,
            int contextTokens) {
            this(version, runtime, source, bytes, sha256, contextTokens, null, null, null);
        }

        Artifact {
            if (version == null || !version.matches("[a-zA-Z0-9._-]{1,80}")
                || (!RUNTIME_BUILD.equals(runtime) && !PREVIOUS_RUNTIME_BUILD.equals(runtime))
                || source == null
                || !"https".equals(source.getScheme()) || !"huggingface.co".equals(source.getHost())
                || source.getPort() != -1 || source.getUserInfo() != null
                || source.getQuery() != null || source.getFragment() != null
                || !source.getRawPath().matches(
                    "/[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+/resolve/[0-9a-f]{40}/[A-Za-z0-9_.-]+\\.gguf")
                || bytes <= 0 || bytes > MAX_MODEL_BYTES
                || sha256 == null || !sha256.matches("[0-9a-f]{64}")
                || contextTokens < MIN_CONTEXT_TOKENS || contextTokens > MAX_CONTEXT_TOKENS
                || (reasoningEffort != null && (!"none".equals(reasoningEffort) || thinking != null))
                || (probeTokens != null
                    && (probeTokens < MIN_PROBE_TOKENS || probeTokens > MAX_PROBE_TOKENS))) {
                throw new IllegalArgumentException("Invalid or incompatible Appliance model artifact");
            }
        }

        /**
         * An artifact without probeTokens gives the minimum, 96.
         */
        int readinessTokens() {
            return probeTokens == null ? MIN_PROBE_TOKENS : probeTokens;
        }

        /**
         * A present reasoningEffort wins and gives MINIMUM; otherwise thinking true gives ON, and
         * false or null gives OFF.
         */
        ApplianceServicePolicy.Reasoning reasoning() {
            if (reasoningEffort != null) return ApplianceServicePolicy.Reasoning.MINIMUM;
            return Boolean.TRUE.equals(thinking)
                ? ApplianceServicePolicy.Reasoning.ON
                : ApplianceServicePolicy.Reasoning.OFF;
        }
    }

    /**
     * Either side can be null; previous names the artifact that retain keeps beside current.
     */
    record Selection(Artifact current, Artifact previous) {}

    /**
     * Wire form of a channel manifest: payload is the Base64 of the artifact JSON, signature the
     * Base64 of its Ed25519 signature.
     */
    private record SignedManifest(String payload, String signature) {}

    private final Path cache;
    /**
     * NORMAL redirect policy follows redirects except from HTTPS to HTTP.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    ApplianceModelStore(Path cache) {
        this.cache = cache;
    }

    static Artifact bootstrap() throws IOException {
        return packaged("/mailbox-model.json");
    }

    static Artifact packaged(String resourceName) throws IOException {
        // A missing resource yields a null stream, turned into an IOException here.
        try (var descriptor = ApplianceModelStore.class.getResourceAsStream(resourceName)) {
            if (descriptor == null) throw new IOException("Packaged model descriptor is missing");
            return JSON.fromJson(new String(descriptor.readAllBytes(), StandardCharsets.UTF_8),
                Artifact.class);
        }
    }

    Artifact advertised(URI channel, PublicKey releaseKey)
        throws IOException, InterruptedException, GeneralSecurityException {
        // Other URLs are refused before any request is made.
        if (!"https".equals(channel.getScheme()) || channel.getHost() == null
            || channel.getUserInfo() != null || channel.getQuery() != null
            || channel.getFragment() != null) {
            throw new IllegalArgumentException("The model channel requires an HTTPS URL without credentials");
        }
        LOG.debug("Read Appliance model channel [channel={}]", channel);
        var request = HttpRequest.newBuilder(channel)
            .timeout(Duration.ofSeconds(20)).GET().build();
        // The manifest may not exceed 16 KiB and must arrive within 20 seconds.
        var body = receive(request,
            HttpResponse.BodySubscribers.ofByteArray(), MANIFEST_LIMIT, 20);
        return verifyManifest(body, releaseKey);
    }

    static Artifact verifyManifest(byte[] body, PublicKey releaseKey) throws GeneralSecurityException {
        var envelope = JSON.fromJson(new String(body, StandardCharsets.UTF_8),
            SignedManifest.class);
        // Gson gives null for an empty body and leaves absent fields null, so all three checks are
        // needed before decoding.
        if (envelope == null || envelope.payload() == null || envelope.signature() == null) {
            throw new GeneralSecurityException("Invalid model release envelope");
        }
        // Malformed Base64 here makes the decoder throw IllegalArgumentException, not
        // GeneralSecurityException.
        var payload = Base64.getDecoder().decode(envelope.payload());
        var verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(releaseKey);
        // The signature covers the decoded payload bytes, so the artifact parsed below is exactly
        // the signed content.
        verifier.update(payload);
        if (!verifier.verify(Base64.getDecoder().decode(envelope.signature()))) {
            throw new GeneralSecurityException("Appliance model release signature is invalid");
        }
        var artifact = JSON.fromJson(new String(payload, StandardCharsets.UTF_8),
            Artifact.class);
        if (artifact == null) throw new GeneralSecurityException("Model release has no artifact");
        return artifact;
    }

    /**
     * Expects the Base64 of an X.509 SubjectPublicKeyInfo encoding of an Ed25519 key.
     */
    static PublicKey releaseKey(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("Ed25519")
            .generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(base64)));
    }

    Selection selection() throws IOException {
        var file = cache.resolve("selection.json");
        // With no saved selection both artifacts are null, which callers must handle.
        if (Files.notExists(file)) return new Selection(null, null);
        return JSON.fromJson(Files.readString(file), Selection.class);
    }

    Path prepare(Artifact artifact) throws IOException, InterruptedException {
        // The cache directory is created owner-only; this needs a file system that supports POSIX
        // permissions.
        Files.createDirectories(cache, PosixFilePermissions.asFileAttribute(
            PosixFilePermissions.fromString("rwx------")));
        var target = path(artifact);
        // A cached file with the right size and hash is reused without any network access.
        if (valid(target, artifact)) return target;
        // A temporary file in the same directory keeps half-written data from ever carrying the
        // final digest name and lets the move below be atomic.
        var partial = Files.createTempFile(cache, "weights-", ".part");
        try {
            LOG.debug("Download Appliance model weights [version={}, source={}, bytes={}, sha256={}]",
                artifact.version(), artifact.source(), artifact.bytes(), artifact.sha256());
            var request = HttpRequest.newBuilder(artifact.source())
                .timeout(Duration.ofMinutes(30)).GET().build();
            // The byte limit is the declared artifact size, so a larger body is cut off
            // mid-transfer; 1800 seconds matches the 30-minute request timeout.
            receive(request, HttpResponse.BodySubscribers.ofFile(partial),
                artifact.bytes(), 1800);
            // A truncated or altered body fails here, and finally removes the partial file.
            if (!valid(partial, artifact)) {
                throw new IOException("Appliance model download failed integrity verification");
            }
            Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
            LOG.debug("Verify Appliance model weights [version={}, bytes={}]",
                artifact.version(), artifact.bytes());
            return target;
        } finally {
            // After a successful move the temporary path is gone, so this only cleans up after
            // failures.
            Files.deleteIfExists(partial);
        }
    }

    /**
     * Offline counterpart of prepare: returns the cached file only if it still matches size and
     * digest, and never downloads.
     */
    Path cached(Artifact artifact) throws IOException {
        var target = path(artifact);
        if (!valid(target, artifact)) {
            throw new IOException("Saved Appliance model failed integrity verification");
        }
        return target;
    }

    /**
     * Temporary file plus atomic replace keeps selection.json from being left half written.
     */
    void confirm(Selection selection) throws IOException {
        var temporary = Files.createTempFile(cache, "selection-", ".part");
        try {
            Files.writeString(temporary, JSON.toJson(selection));
            Files.move(temporary, cache.resolve("selection.json"),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Only files named by the current and, if set, previous artifact's digest survive; every other
     * .gguf in the cache is deleted.
     */
    void retain(Selection selection) throws IOException {
        try (var files = Files.newDirectoryStream(cache, "*.gguf")) {
            for (var file : files) {
                if (file.equals(path(selection.current()))) continue;
                if (selection.previous() != null && file.equals(path(selection.previous()))) continue;
                Files.deleteIfExists(file);
            }
        }
    }

    /**
     * Files are named by content digest, so two artifacts with the same sha256 share one file.
     */
    private Path path(Artifact artifact) {
        return cache.resolve(artifact.sha256() + ".gguf");
    }

    private static boolean valid(Path file, Artifact artifact) throws IOException {
        // The cheap size check runs first so that files of the wrong length are never hashed.
        if (!Files.isRegularFile(file) || Files.size(file) != artifact.bytes()) return false;
        try (var input = Files.newInputStream(file)) {
            var digest = MessageDigest.getInstance("SHA-256");
            var buffer = new byte[128 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            return HexFormat.of().formatHex(digest.digest()).equals(artifact.sha256());
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private <T> T receive(
        HttpRequest request,
        HttpResponse.BodySubscriber<T> body,
        long maximumBytes,
        int timeoutSeconds
    ) throws IOException, InterruptedException {
        // Runs once headers arrive: any status but 200, or a declared Content-Length above the
        // limit, fails the request before the body is read. A missing Content-Length counts as 0,
        // leaving the limit to the bounded subscriber.
        var completion = http.sendAsync(request, info -> {
            if (info.statusCode() != 200
                || info.headers().firstValueAsLong("Content-Length").orElse(0) > maximumBytes) {
                throw new IllegalStateException("Unexpected model download response: " + info.statusCode());
            }
            return bounded(body, maximumBytes);
        });
        try {
            // One timeout covers headers and body together; failures and timeouts both surface as
            // IOException with the cause attached.
            return completion.get(timeoutSeconds, TimeUnit.SECONDS).body();
        } catch (ExecutionException
            | TimeoutException failure) {
            throw new IOException("Appliance model transfer failed", failure);
        } finally {
            // Cancelling in finally abandons a transfer still pending after a timeout or
            // interrupt; a completed future is left unchanged.
            completion.cancel(true);
        }
    }

    /**
     * Wraps a body subscriber so that a running total of received bytes is checked against
     * maximumBytes, passing everything else through.
     */
    private static <T> HttpResponse.BodySubscriber<T> bounded(
        HttpResponse.BodySubscriber<T> target,
        long maximumBytes
    ) {
        return new HttpResponse.BodySubscriber<>() {
            private Flow.Subscription subscription;
            private long received;

            @Override
            public CompletionStage<T> getBody() {
                return target.getBody();
            }

            @Override
            public void onSubscribe(Flow.Subscription next) {
                subscription = next;
                target.onSubscribe(next);
            }

            @Override
            public void onNext(List<ByteBuffer> buffers) {
                // The total is cumulative: with a limit of 16384, batches of 10000 and 8000 bytes
                // bring it to 18000, so the second batch is not forwarded.
                for (var buffer : buffers) received += buffer.remaining();
                if (received > maximumBytes) {
                    // Cancelling stops further data, and the error completes the target's body
                    // stage exceptionally, which receive reports as a failed transfer.
                    subscription.cancel();
                    target.onError(new IOException("Appliance model response exceeds its byte limit"));
                } else {
                    target.onNext(buffers);
                }
            }

            @Override
            public void onError(Throwable failure) {
                target.onError(failure);
            }

            @Override
            public void onComplete() {
                target.onComplete();
            }
        };
    }
}
