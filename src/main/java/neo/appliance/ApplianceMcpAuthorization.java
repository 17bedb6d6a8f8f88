/*
 * Forwards a caller's MCP authorization to a local provider process. Each call builds a version-1
 * JSON request and sends it as one newline-terminated frame over a Unix domain socket, but only
 * after the peer's OS account matches the expected one. The single reply line is then parsed.
 * metadata and authorize both pass replies through checkStatus, which turns 401 or 403 into a
 * Failure carrying a checked WWW-Authenticate challenge, and any other non-200 or malformed reply
 * into 503. authorize returns an Access snapshot of grants per process, and credential checks the
 * provider's current predicate again before returning one. upstreamFailure maps authorization
 * errors from the MCP client transport to 401 or 403 using the stored challenge.
 */
package neo.appliance;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.modelcontextprotocol.client.transport.McpHttpClientTransportAuthorizationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jdk.net.ExtendedSocketOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obtains caller-scoped MCP OAuth authority from a local provider through
 * newline-delimited JSON frames on a Unix domain socket.  Credentials are
 * redacted from the records' string forms.
 */
final class ApplianceMcpAuthorization {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceMcpAuthorization.class);
    static final String METADATA_PATH = "/.well-known/oauth-protected-resource/mcp";
    /**
     * 262144 bytes; caps the outgoing request including its newline and the incoming line
     * excluding it.
     */
    private static final int MAX_FRAME = 256 * 1024;

    /** Authority process and the account its socket peer must run as. */
    record Authority(String processId, String account) {}

    /** Provider socket plus a predicate telling whether it is still current. */
    record Provider(Authority identity, Path socket, BooleanSupplier current) {}

    /** Process and endpoint a credential may be granted for. */
    record Destination(String processId, URI endpoint) {}

    /** Caller request resource and authorization; the credential is redacted from toString. */
    record Caller(URI resource, String authorization) {
        @Override
        public String toString() {
            return "Caller[resource=" + resource + ", authorization=redacted]";
        }

        URI metadata() {
            return resource.resolve(METADATA_PATH);
        }
    }

    /** Credential granted for one process and its endpoint. */
    record Grant(URI endpoint, String authorization) {
        @Override
        public String toString() {
            return "Grant[endpoint=" + endpoint + ", authorization=redacted]";
        }
    }

    /** Snapshot of one caller authorization and its current-state proof. */
    record Access(
            boolean protectedCatalog, Map<String, Grant> grants, String challenge,
            BooleanSupplier current) {
        /**
         * Returned when no provider is configured: catalog not protected, no grants, no challenge,
         * always current.
         */
        static final Access ANONYMOUS = new Access(false, Map.of(), null, () -> true);

        void requireCurrent() {
            if (!current.getAsBoolean()) throw unavailable();
        }

        /**
         * Rejects with 503 when the provider is no longer current, when there is no grant for the
         * process, or when the grant's endpoint differs. A grant made without authorization
         * returns null.
         */
        String credential(Destination destination) {
            requireCurrent();
            var grant = grants.get(destination.processId());
            if (grant == null || !grant.endpoint().equals(destination.endpoint())) {
                throw unavailable();
            }
            return grant.authorization();
        }
    }

    /** Controlled caller response without upstream authorization details. */
    static final class Failure extends RuntimeException {
        /**
         * HTTP status to return to the caller, plus the WWW-Authenticate value, which is null for
         * 503.
         */
        final int status;
        final String challenge;

        Failure(int status, String challenge) {
            super("MCP authorization rejected [status=" + status + "]");
            this.status = status;
            this.challenge = challenge;
        }
    }

    static String metadata(Provider provider, Caller caller) {
        // With no provider there is no metadata document, so the caller gets 404.
        if (provider == null) throw new Failure(404, null);
        var response = exchange(provider, request("mcp.resource-metadata", caller));
        checkStatus(response, caller);
        var metadata = response.getAsJsonObject("metadata");
        try {
            // The metadata must repeat the caller's resource exactly and list 1 to 16
            // authorization servers. Each server must be an http or https URI with a host and no
            // user info, query or fragment.
            if (!caller.resource().toString().equals(metadata.get("resource").getAsString())
                    || metadata.getAsJsonArray("authorization_servers").isEmpty()
                    || metadata.getAsJsonArray("authorization_servers").size() > 16) {
                throw unavailable();
            }
            for (var entry : metadata.getAsJsonArray("authorization_servers")) {
                var server = URI.create(entry.getAsString());
                if (!List.of("http", "https").contains(server.getScheme())
                        || server.getHost() == null || server.getRawUserInfo() != null
                        || server.getRawQuery() != null || server.getRawFragment() != null) {
                    throw unavailable();
                }
            }
            return ManagementProtocol.JSON.toJson(metadata);
        } catch (RuntimeException invalid) {
            throw unavailable();
        }
    }

    static Access authorize(
            Provider provider, Caller caller, String method, String name,
            List<Destination> destinations) {
        // With no provider, no authorization is needed and no credentials are granted.
        if (provider == null) return Access.ANONYMOUS;
        var exchange = request("mcp.authorize", caller);
        exchange.addProperty("authorization", caller.authorization());
        exchange.addProperty("method", method);
        exchange.addProperty("name", name);
        // The permitted destinations are sent as "sidecars" so the provider can grant credentials
        // only for them.
        exchange.add("sidecars", ManagementProtocol.JSON.toJsonTree(destinations));
        var response = exchange(provider, exchange);
        checkStatus(response, caller);
        try {
            if (!caller.resource().toString().equals(response.get("resource").getAsString())) {
                throw unavailable();
            }
            // The challenge is checked even on success and kept in Access for upstreamFailure.
            var challenge = challenge(response, caller);
            var grants = new HashMap<String, Grant>();
            var credentials = new HashSet<String>();
            var array = response.getAsJsonArray("grants");
            // There cannot be more grants than destinations offered. Each grant must name one
            // offered process and endpoint pair, and each process may appear only once.
            if (array.size() > destinations.size()) throw unavailable();
            for (var element : array) {
                var grant = element.getAsJsonObject();
                var process = grant.get("processId").getAsString();
                var endpoint = URI.create(grant.get("endpoint").getAsString());
                if (!destinations.contains(new Destination(process, endpoint))
                        || grants.containsKey(process)) {
                    throw unavailable();
                }
                // A missing or JSON-null authorization gives a grant with a null credential.
                var authorization = grant.has("authorization")
                        && !grant.get("authorization").isJsonNull()
                                ? grant.get("authorization").getAsString() : null;
                // A credential must be "Bearer " followed by at least one character ("Bearer x"
                // passes, "Bearer " fails). It must be printable ASCII of at most 16384
                // characters, must differ from the caller's own header, and must not repeat across
                // grants.
                if (authorization != null
                        && (!authorization.startsWith("Bearer ") || authorization.length() <= 7
                                || !header(authorization, 16384)
                                || authorization.equals(caller.authorization())
                                || !credentials.add(authorization))) {
                    throw unavailable();
                }
                grants.put(process, new Grant(endpoint, authorization));
            }
            // The copied map cannot be changed, and the provider's current predicate is carried
            // along so later credential calls check it again.
            return new Access(true, Map.copyOf(grants), challenge, provider.current());
        } catch (RuntimeException invalid) {
            throw unavailable();
        }
    }

    static Failure upstreamFailure(Throwable failure, Access access) {
        // Walks the cause chain. The first transport authorization error with 401 or 403 yields
        // the stored challenge plus an error parameter; for example, 403 gives ...",
        // error="insufficient_scope"". Anything else gives 503.
        for (var cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof McpHttpClientTransportAuthorizationException denied) {
                var status = denied.getResponseInfo().statusCode();
                if (status == 401 || status == 403) {
                    var error = status == 403 ? "insufficient_scope" : "invalid_token";
                    return new Failure(status, access.challenge() + ", error=\"" + error + "\"");
                }
            }
        }
        return unavailable();
    }

    /**
     * Common envelope for every provider request: protocol version 1, the operation and the
     * caller's resource.
     */
    private static JsonObject request(String operation, Caller caller) {
        var request = new JsonObject();
        request.addProperty("version", 1);
        request.addProperty("operation", operation);
        request.addProperty("resource", caller.resource().toString());
        return request;
    }

    private static String challenge(JsonObject response, Caller caller) {
        // The challenge must be printable ASCII of at most 4096 characters, start with "Bearer ",
        // and point resource_metadata at exactly this caller's metadata URI; a missing field
        // throws and so ends as 503.
        var challenge = response.get("wwwAuthenticate").getAsString();
        if (!header(challenge, 4096) || !challenge.startsWith("Bearer ")
                || !challenge.contains("resource_metadata=\"" + caller.metadata() + "\"")) {
            throw unavailable();
        }
        return challenge;
    }

    private static boolean header(String value, int limit) {
        // Every character must lie in 0x20 to 0x7E, which rejects CR, LF, other control characters
        // and non-ASCII text.
        return value.length() <= limit && value.chars().allMatch(c -> c >= 0x20 && c < 0x7f);
    }

    private static void checkStatus(JsonObject response, Caller caller) {
        try {
            // version must be a JSON number whose text is exactly "1", so "1" as a string or 1.0
            // is rejected. status must be a three-digit number from 100 to 599.
            if (!response.get("version").isJsonPrimitive()
                    || !response.getAsJsonPrimitive("version").isNumber()
                    || !"1".equals(response.get("version").getAsString())) {
                throw unavailable();
            }
            if (!response.get("status").isJsonPrimitive()
                    || !response.getAsJsonPrimitive("status").isNumber()
                    || !response.get("status").getAsString().matches("[1-5][0-9]{2}")) {
                throw unavailable();
            }
            var status = response.get("status").getAsInt();
            if (status == 401 || status == 403) {
                throw new Failure(status, challenge(response, caller));
            }
            if (status != 200) throw unavailable();
        } catch (Failure denied) {
            throw denied;
        } catch (RuntimeException invalid) {
            throw unavailable();
        }
    }

    private static JsonObject exchange(Provider provider, JsonObject request) {
        // The provider is checked for currency before connecting, and again after the reply
        // arrives.
        if (!provider.current().getAsBoolean()) throw unavailable();
        try (var channel = SocketChannel.open(StandardProtocolFamily.UNIX);
                var selector = Selector.open()) {
            channel.configureBlocking(false);
            channel.connect(UnixDomainSocketAddress.of(provider.socket()));
            // One two-second deadline, started before connecting finishes, covers connect, write
            // and read together.
            var deadline = System.nanoTime() + Duration.ofSeconds(2).toNanos();
            var key = channel.register(selector, SelectionKey.OP_CONNECT);
            while (!channel.finishConnect()) waitReady(selector, deadline);
            // SO_PEERCRED gives the account of the process on the other end of the socket; any
            // other account is rejected before the request is sent.
            var account = channel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().getName();
            if (!provider.identity().account().equals(account)) {
                LOG.debug("Reject Appliance MCP authority peer [processId={}, expectedAccount={}, peerAccount={}]",
                        provider.identity().processId(), provider.identity().account(), account);
                throw unavailable();
            }
            var bytes = (ManagementProtocol.JSON.toJson(request) + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_FRAME) throw unavailable();
            // The key's interest moves from connect to write to read, so select wakes for the
            // current stage.
            key.interestOps(SelectionKey.OP_WRITE);
            var outgoing = ByteBuffer.wrap(bytes);
            while (outgoing.hasRemaining()) {
                // A write of zero bytes means the socket buffer is full, so it waits for
                // writability; the deadline is checked on each pass.
                if (channel.write(outgoing) == 0) waitReady(selector, deadline);
                if (System.nanoTime() >= deadline) throw unavailable();
            }
            key.interestOps(SelectionKey.OP_READ);
            var output = new ByteArrayOutputStream();
            var buffer = ByteBuffer.allocate(4096);
            while (System.nanoTime() < deadline) {
                var count = channel.read(buffer);
                // End of stream before a newline is a failure.
                if (count < 0) throw unavailable();
                if (count == 0) {
                    waitReady(selector, deadline);
                    continue;
                }
                buffer.flip();
                while (buffer.hasRemaining()) {
                    var next = buffer.get();
                    if (next == '\n') {
                        // Returns at the first newline and ignores any later bytes. The strict
                        // UTF-8 decoder rejects malformed input with an IOException, which becomes
                        // 503.
                        if (!provider.current().getAsBoolean()) throw unavailable();
                        return JsonParser.parseString(StandardCharsets.UTF_8.newDecoder()
                                        .decode(ByteBuffer.wrap(output.toByteArray())).toString())
                                .getAsJsonObject();
                    }
                    // A line that reaches MAX_FRAME without a newline is rejected.
                    if (output.size() == MAX_FRAME) throw unavailable();
                    output.write(next);
                }
                buffer.clear();
            }
            throw unavailable();
        } catch (IOException | RuntimeException invalid) {
            LOG.debug("Exchange Appliance MCP authorization fails [processId={}, failure={}]",
                    provider.identity().processId(), invalid.getClass().getSimpleName());
            throw unavailable();
        }
    }

    private static void waitReady(Selector selector, long deadline) throws IOException {
        if (System.nanoTime() >= deadline || Thread.currentThread().isInterrupted()) {
            throw unavailable();
        }
        // Waits at least 1 ms, because select(0) would block with no timeout once less than a
        // millisecond remains.
        var remaining = Math.max(1L, Duration.ofNanos(deadline - System.nanoTime()).toMillis());
        selector.select(remaining);
        // Clearing the selected keys makes the next select report fresh readiness.
        selector.selectedKeys().clear();
    }

    /**
     * Generic 503 with no challenge, used wherever the reason must not reach the caller.
     */
    static Failure unavailable() {
        return new Failure(503, null);
    }

    private ApplianceMcpAuthorization() {
    }
}
