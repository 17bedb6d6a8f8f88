/*
 * Launches a local model server as a child process that listens on a Unix-socket path. A reader
 * thread scans the server's merged output for its layer-offload report and keeps a GPU flag
 * current. That flag is read by both awaitReady and complete, and the model counts as usable only
 * while the flag is set and the process is alive. start builds the process, waits for the flag,
 * the socket file and a successful /health check, then runs a structured-output probe; any failure
 * closes the process. Every HTTP exchange spawns curl against the socket, and close stops the
 * child and deletes the socket file.
 */
package neo.appliance;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One offline llama.cpp Metal listener on a private Unix socket for an Appliance model. */
final class MetalModelProcess implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(MetalModelProcess.class);
    /**
     * Captures the offloaded and total layer counts from a runtime log line.
     */
    private static final Pattern GPU_LAYERS = Pattern.compile("offloaded ([0-9]+)/([0-9]+) layers to GPU");
    /**
     * 1048576 bytes. curl enforces it through --max-filesize, and request checks it again on the
     * bytes it reads.
     */
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    private static final int PROBE_TIMEOUT_SECONDS = 60;
    private final Process process;
    private final Path socket;
    private final String model;
    private final ApplianceServicePolicy.Reasoning reasoning;
    /**
     * Starts false and is rewritten by every matching log line, so a later report can clear it.
     */
    private final AtomicBoolean gpu = new AtomicBoolean();

    private MetalModelProcess(Path runtime, Path weights, Path socket,
            ApplianceModelStore.Artifact artifact) throws IOException {
        this.socket = socket;
        model = artifact.version();
        reasoning = artifact.reasoning();
        // Removes any old socket file, so the Files.exists check in awaitReady only sees a socket
        // created by this process.
        Files.deleteIfExists(socket);
        ArrayList<String> command = new ArrayList<>(List.of(
                runtime.toString(), "--model", weights.toString(), "--host", socket.toString(),
                "--device", "MTL0", "--gpu-layers", "all", "--fit", "off",
                "--ctx-size", Integer.toString(artifact.contextTokens()),
                "--parallel", "1", "--no-webui", "--no-context-shift",
                "--cache-ram", "0", "--no-cache-prompt", "--offline",
                "--log-verbosity", "4"));
        // The switch is exhaustive over the three modes. MINIMUM passes the artifact's effort
        // string rather than an on/off flag.
        command.addAll(switch (reasoning) {
            case OFF -> List.of("--reasoning", "off");
            case ON -> List.of("--reasoning", "on");
            case MINIMUM -> List.of("--reasoning-effort", artifact.reasoningEffort());
        });
        // Errors are merged into output so that one reader drains everything; an undrained pipe
        // could stall the child.
        process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .start();
        // Runs for the life of the process and ends at EOF after the child exits.
        Thread.ofVirtual().name("appliance-metal-output").start(this::readOutput);
    }

    static MetalModelProcess start(Path runtime, Path weights, Path socket,
            ApplianceModelStore.Artifact artifact) throws IOException, InterruptedException {
        MetalModelProcess started = new MetalModelProcess(runtime, weights, socket, artifact);
        boolean prepared = false;
        try {
            started.awaitReady();
            started.probe(artifact.readinessTokens());
            prepared = true;
            return started;
        } finally {
            // Runs on any exception, including an interrupt, so a process that fails to become
            // ready is never left running.
            if (!prepared) started.close();
        }
    }

    boolean isAlive() { return process.isAlive(); }
    String modelVersion() { return model; }
    ApplianceServicePolicy.Reasoning reasoning() { return reasoning; }

    /** Execute one complete text turn and return its canonical message object. */
    JsonObject complete(JsonObject turn, int timeoutSeconds) throws IOException {
        // Refuses to run if the child has died or the latest offload report was not complete.
        if (!isAlive() || !gpu.get()) throw new IOException("Appliance Metal model is unavailable");
        // Works on a copy so the caller's object is left unchanged.
        JsonObject request = turn.deepCopy();
        request.addProperty("stream", false);
        request.addProperty("temperature", 0);
        request.remove("model");
        LOG.debug("Run local inference [provider=llama.cpp-metal, model={}, request={}]", model, request);
        long started = System.nanoTime();
        try {
            String response = request("/v1/chat/completions", request.toString(), timeoutSeconds);
            LOG.debug("Receive local inference [provider=llama.cpp-metal, model={}, durationMs={}, response={}]",
                    model, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started),
                    response);
            // A missing or mistyped field throws a RuntimeException, which the catch below wraps
            // as an IOException.
            JsonObject choice = JsonParser.parseString(response).getAsJsonObject()
                    .getAsJsonArray("choices").get(0).getAsJsonObject();
            // For example, a finish reason of "length", produced when max_tokens runs out, is
            // rejected.
            String finish = choice.get("finish_reason").getAsString();
            if (!"stop".equals(finish) && !"tool_calls".equals(finish)) {
                throw new IOException("Local model did not complete the turn: " + finish);
            }
            JsonObject message = choice.getAsJsonObject("message");
            // Blank text counts as no text. Non-string content throws and is wrapped.
            boolean hasText = message.has("content") && !message.get("content").isJsonNull()
                    && !message.get("content").getAsString().isBlank();
            boolean hasTool = message.has("tool_calls") && message.get("tool_calls").isJsonArray()
                    && !message.getAsJsonArray("tool_calls").isEmpty();
            if (!hasText && !hasTool) throw new IOException("Local model returned an empty turn");
            return message;
        } catch (RuntimeException failure) {
            throw new IOException("Appliance Metal model turn failed", failure);
        }
    }

    private void readOutput() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                LOG.debug("Metal runtime [model={}, output={}]", model, line);
                Matcher layers = GPU_LAYERS.matcher(line);
                // "33/33" sets the flag to true, "20/33" sets it to false, and "0/0" sets it to
                // false.
                if (layers.find()) {
                    gpu.set(layers.group(1).equals(layers.group(2))
                            && !"0".equals(layers.group(1)));
                }
            }
        } catch (IOException failure) {
            // Scanning stops here, and the GPU flag keeps its last value.
            LOG.debug("Metal runtime diagnostics closed [model={}]", model, failure);
        }
    }

    private void awaitReady() throws IOException, InterruptedException {
        // A 60-second deadline, polled every 250 ms.
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (isAlive() && System.nanoTime() < deadline) {
            if (gpu.get() && Files.exists(socket)) {
                try {
                    // A call without a body is a plain GET with a 2-second limit; success ends the
                    // wait.
                    request("/health", null, 2);
                    return;
                } catch (IOException starting) {
                    // request turns an interrupt into an IOException and restores the interrupt
                    // flag. This line clears the flag and rethrows it as InterruptedException.
                    if (Thread.interrupted()) throw new InterruptedException();
                    LOG.debug("Wait for private Metal listener [model={}, reason={}]",
                            model, starting.toString());
                }
            }
            Thread.sleep(250);
        }
        // Reached when the child exits or the deadline passes.
        throw new IOException("Appliance model did not start with full Metal layer offload");
    }

    private String request(String path, String body, int timeoutSeconds) throws IOException {
        // --disable skips curl config files. --fail-with-body gives a nonzero exit on an HTTP
        // error while still printing the body. --noproxy "*" bypasses proxies. The connection goes
        // to the socket path, so the URL's host is used only in the request.
        ArrayList<String> command = new ArrayList<>(List.of("/usr/bin/curl",
                "--disable", "--silent", "--show-error", "--fail-with-body",
                "--http1.1", "--noproxy", "*", "--unix-socket", socket.toString(),
                "--max-time", Integer.toString(timeoutSeconds),
                "--max-filesize", Integer.toString(MAX_RESPONSE_BYTES)));
        // "@-" makes curl read the POST body from its stdin.
        if (body != null) command.addAll(List.of("--header", "Content-Type: application/json", "--data-binary", "@-"));
        command.add("http://localhost" + path);
        Process curl = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Read one byte past the limit so an oversized response can be detected.
        FutureTask<byte[]> output = new FutureTask<>(() -> {
            try (InputStream response = curl.getInputStream()) {
                return response.readNBytes(MAX_RESPONSE_BYTES + 1);
            }
        });
        // Reads on its own thread so curl cannot block on a full output pipe while stdin is being
        // written.
        Thread.startVirtualThread(output);
        try {
            // stdin is closed even when there is no body, so curl sees end of input.
            try (OutputStream writer = curl.getOutputStream()) {
                if (body != null) writer.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Allows curl 2 seconds beyond its own --max-time.
            if (!curl.waitFor(timeoutSeconds + 2L, TimeUnit.SECONDS)) {
                throw new IOException("Local model request timed out");
            }
            byte[] bytes = output.get(2, TimeUnit.SECONDS);
            if (bytes.length > MAX_RESPONSE_BYTES) {
                throw new IOException("Local model response exceeded its byte limit");
            }
            String text = new String(bytes, StandardCharsets.UTF_8);
            // The failure text holds both the response body and curl's error output, because the
            // two streams are merged.
            if (curl.exitValue() != 0) {
                throw new IOException("Local model request failed: " + text);
            }
            return text;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Local model request interrupted", interrupted);
        } catch (ExecutionException | TimeoutException failure) {
            throw new IOException("Cannot read local model response", failure);
        } finally {
            // Always runs. Both calls are harmless if curl has already exited or the read has
            // finished.
            curl.destroyForcibly();
            output.cancel(true);
        }
    }

    private void probe(int maxTokens) throws IOException {
        // A JSON schema that only admits {"ready":true}, capped at the artifact's readiness token
        // count.
        JsonObject request = JsonParser.parseString("""
                {"messages":[{"role":"user","content":"Return the JSON field ready with value true."}],
                 "response_format":{"type":"json_schema","json_schema":{"schema":{"type":"object",
                   "properties":{"ready":{"const":true}},"required":["ready"],"additionalProperties":false}}},
                 "max_tokens":%d}
                """.formatted(maxTokens)).getAsJsonObject();
        try {
            JsonObject message = complete(request, PROBE_TIMEOUT_SECONDS);
            // The content must parse as an object with exactly one member, ready, set to boolean
            // true. A turn with only tool calls has no content, throws here, and is wrapped.
            JsonObject structured = JsonParser.parseString(message.get("content").getAsString())
                    .getAsJsonObject();
            if (structured.size() != 1 || !structured.has("ready")
                    || !structured.get("ready").isJsonPrimitive()
                    || !structured.getAsJsonPrimitive("ready").isBoolean()
                    || !structured.get("ready").getAsBoolean()) {
                throw new IOException("Metal model failed the structured readiness probe");
            }
        } catch (RuntimeException failure) {
            throw new IOException("Invalid Metal model readiness response", failure);
        }
    }

    @Override
    public void close() {
        // A graceful stop first, then up to 5 seconds; after that a forced kill and up to 5
        // seconds more.
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.waitFor(5, TimeUnit.SECONDS);
            }
            Files.deleteIfExists(socket);
        } catch (InterruptedException interrupted) {
            // An interrupt kills the child at once and restores the thread's interrupt flag.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        } catch (IOException failure) {
            LOG.debug("Remove private Metal socket [model={}]", model, failure);
        }
    }
}
