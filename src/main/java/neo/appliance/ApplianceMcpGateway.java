/*
 * Exposes several loopback MCP sidecars as one HTTP MCP endpoint. Tool and prompt names are
 * prefixed with the owning sidecar's escaped ID, and calls are routed back by that prefix.
 * register fills a shared registration map. discover probes the sidecars, caches their catalogs
 * and publishes a tool-list revision. serve checks each HTTP request, then either streams
 * tool-change events (GET) or parses a JSON-RPC body and dispatches it (POST). Authorization
 * decisions and per-sidecar credentials come from ApplianceMcpAuthorization. For protected access,
 * catalogs are fetched live for each request instead of read from the cache.
 */
package neo.appliance;

import com.google.gson.JsonParseException;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.util.DefaultMcpUriTemplateManagerFactory;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpMethod;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.netty.ByteBufFlux;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

/** Federates Appliance MCP sidecars behind a single streamable MCP endpoint. */
final class ApplianceMcpGateway implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceMcpGateway.class);
    /**
     * A sidecar ID starts with a lowercase letter and has at most 64 characters. Only letters,
     * digits, '.', '_' and '-' are allowed, so the escaping in prefix can always separate it from
     * a tool name.
     */
    private static final Pattern SIDECAR_ID = Pattern.compile("[a-z][a-z0-9._-]{0,63}");
    /**
     * Supported MCP protocol versions. initialize falls back to the first entry when the client
     * asks for a version not listed here.
     */
    private static final List<String> VERSIONS = List.of("2025-11-25", "2025-06-18", "2025-03-26");
    /**
     * Passed to each sidecar connection that forward opens.
     */
    private static final Duration CALL_TIMEOUT = Duration.ofSeconds(45);
    private static final Duration REQUEST_BODY_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Upper bound of 1 MiB on an aggregated POST body. Larger bodies get 413.
     */
    private static final int MAX_BODY = 1024 * 1024;
    private static final McpSchema.ServerCapabilities CAPABILITIES =
            McpSchema.ServerCapabilities.builder().tools(true).prompts(false).resources(false, false).build();
    /**
     * SSE data payload sent to GET listeners whenever the published tool list changes.
     */
    private static final String TOOL_CHANGE =
            "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/tools/list_changed\"}";
    private static final String SERVER_NAME = "appliance-mcp-gateway";
    /**
     * Built-in tool answered by the gateway itself. Its schema only accepts an empty object.
     */
    private static final McpSchema.Tool HELLO = McpSchema.Tool.builder()
            .name("hello")
            .description("Identify the Appliance MCP gateway.")
            .inputSchema(Map.of("type", "object", "properties", Map.of(), "additionalProperties", false))
            .build();
    /**
     * Used by resources/read to test a requested URI against each sidecar's resource templates.
     */
    private static final DefaultMcpUriTemplateManagerFactory URI_TEMPLATES =
            new DefaultMcpUriTemplateManagerFactory();

    /**
     * authorized is re-evaluated on every use, so a registration can lapse without being removed.
     * account and authorizationSocket are set only for sidecars that can serve as the
     * authorization authority.
     */
    private record Registration(
            ApplianceMcpSidecar sidecar,
            BooleanSupplier authorized,
            String account,
            Path authorizationSocket) {}

    /**
     * Sorted by sidecar ID, so discovery results and the merged tool list come out in ID order.
     * Reads take no lock, while every mutation happens inside synchronized(registrations).
     */
    private final Map<String, Registration> registrations = new ConcurrentSkipListMap<>();
    private final ApplianceMcpDiagnostics diagnostics;
    private final McpJsonMapper mapper = McpJsonDefaults.getMapper();
    /**
     * Up to 8 threads and 32 queued tasks for request work kept off the event loop. When it is
     * full, or disposed by close, RejectedExecutionException is turned into a 503 response.
     */
    private final Scheduler requests = Schedulers.newBoundedElastic(8, 32, "appliance-mcp");
    /**
     * Caps concurrent SSE listeners at 16. watchTools answers 503 when no permit is free.
     */
    private final Semaphore listeners = new Semaphore(16);
    /**
     * Random per gateway instance. Event IDs look like "<instance>-<revision>", so an ID from an
     * earlier gateway instance never matches a current revision.
     */
    private final String catalogInstance = UUID.randomUUID().toString();
    /**
     * Replays only the latest revision to each new subscriber, starting at revision 0, so a
     * listener always learns the current revision first.
     */
    private final Sinks.Many<String> toolChanges =
            Sinks.many().replay().latestOrDefault(catalogInstance + "-0");
    private final Supplier<String> installationReference;
    /**
     * Guarded by this object's monitor: it is only touched from publishTools, which runs inside
     * the synchronized discover and configure.
     */
    private List<McpSchema.Tool> reportedTools = List.of(HELLO);
    private long catalogRevision;
    /**
     * Runs while the registrations lock is held, and only when a registration really changed.
     */
    private volatile Runnable registrationChanged = () -> {};
    /**
     * Replaced as a whole by discover and read without locking. An entry may be offline yet still
     * hold the last catalog fetched for the same sidecar instance.
     */
    private volatile List<Discovered> discovered = List.of();
    /**
     * A null authority means no authorization authority is configured. provider then returns null.
     */
    private volatile Supplier<ApplianceMcpAuthorization.Authority> authorizationPolicy = () -> null;
    /**
     * Starts disabled: no client URL and no sidecars, so nothing except the endpoint checks is
     * served.
     */
    private volatile Settings settings = new Settings(null, Set.of());
    /**
     * Set by close under the monitor. configure stops applying settings once it is true.
     */
    private boolean closed;

    /**
     * The diagnostics store lives at diagnosticState. installationReference is asked again on each
     * hello call and may return null.
     */
    ApplianceMcpGateway(Path diagnosticState, Supplier<String> installationReference) {
        this.diagnostics = new ApplianceMcpDiagnostics(diagnosticState);
        this.installationReference = installationReference;
    }

    ApplianceMcpDiagnostics diagnostics() {
        return diagnostics;
    }

    void onRegistrationChanged(Runnable listener) {
        registrationChanged = listener;
    }

    /**
     * Registers a sidecar that stays authorized forever and cannot serve as an authorization
     * authority.
     */
    boolean register(String id, String endpoint) {
        return register(id, endpoint, () -> true);
    }

    /**
     * Same as the full overload, without an authority account or socket.
     */
    boolean register(String id, String endpoint, BooleanSupplier authorized) {
        return register(id, endpoint, authorized, null, null);
    }

    boolean register(
            String id,
            String endpoint,
            BooleanSupplier authorized,
            String account,
            Path authorizationSocket) {
        // A sidecar that offers an authorization socket must be the exact process and account
        // named by the configured policy. The socket path must also be absolute and already
        // normalized, so "/run/../x" is refused.
        if (authorizationSocket != null) {
            var authority = new ApplianceMcpAuthorization.Authority(id, account);
            if (!authority.equals(authorizationPolicy.get())
                    || !authorizationSocket.isAbsolute()
                    || !authorizationSocket.equals(authorizationSocket.normalize()))
                throw new IllegalArgumentException("MCP authorization authority is not approved");
        }
        // URI.getHost returns IPv6 hosts with brackets, hence "[::1]". An endpoint without an
        // explicit port reports -1 and is refused by the port check. A raw path starting with "//"
        // is refused as well.
        var url = endpoint(endpoint);
        if (!SIDECAR_ID.matcher(id).matches()
                || !Set.of("127.0.0.1", "[::1]").contains(url.getHost())
                || url.getPort() < 1
                || url.getRawPath().startsWith("//"))
            throw new IllegalArgumentException("MCP sidecars must use a loopback address");

        // Lapsed registrations are pruned first, so they do not count toward the limit of 16 IDs.
        // Re-registering an existing ID is always accepted, even at the limit.
        synchronized (registrations) {
            registrations.entrySet().removeIf(entry -> !entry.getValue().authorized().getAsBoolean());
            if (!registrations.containsKey(id) && registrations.size() >= 16) return false;
            var replacement = new ApplianceMcpSidecar(id, url);
            var previous = registrations.get(id);
            // When nothing relevant changed, the previous sidecar object is kept. Catalogs,
            // providers and requireCurrent compare sidecars by identity, so swapping in an equal
            // new instance would make in-flight work look stale. The authorized supplier is still
            // replaced.
            var changed = previous == null
                    || !replacement.equals(previous.sidecar())
                    || !Objects.equals(account, previous.account())
                    || !Objects.equals(authorizationSocket, previous.authorizationSocket());
            registrations.put(id, new Registration(
                    changed ? replacement : previous.sidecar(),
                    authorized,
                    account,
                    authorizationSocket));
            if (changed) registrationChanged.run();
            return true;
        }
    }

    void configureAuthorization(Supplier<ApplianceMcpAuthorization.Authority> authority) {
        authorizationPolicy = authority;
    }

    /**
     * Resolves the registration of the policy's authority process. It throws unavailable if that
     * registration has no socket, belongs to another account or has lapsed.
     */
    private ApplianceMcpAuthorization.Provider provider() {
        var authority = authorizationPolicy.get();
        if (authority == null) return null;
        var registration = registrations.get(authority.processId());
        if (registration == null || registration.authorizationSocket() == null
                || !authority.account().equals(registration.account())
                || !registration.authorized().getAsBoolean())
            throw ApplianceMcpAuthorization.unavailable();
        // The supplied check passes only while the same registration state holds: same policy,
        // same sidecar instance, still authorized, same account and socket. Any re-registration
        // with different details therefore invalidates the provider.
        return new ApplianceMcpAuthorization.Provider(authority, registration.authorizationSocket(), () -> {
            var current = registrations.get(authority.processId());
            return authority.equals(authorizationPolicy.get())
                    && current != null
                    && current.sidecar() == registration.sidecar()
                    && current.authorized().getAsBoolean()
                    && Objects.equals(current.account(), registration.account())
                    && Objects.equals(current.authorizationSocket(), registration.authorizationSocket());
        });
    }

    static URI endpoint(String value) {
        var url = URI.create(value);
        if (!Set.of("http", "https").contains(url.getScheme() == null ? "" : url.getScheme())
                || url.getHost() == null
                || url.getRawUserInfo() != null
                || url.getRawQuery() != null
                || url.getRawFragment() != null
                || url.getRawPath().isEmpty()
                || url.getPort() == 0
                || url.getPort() > 65535)
            throw new IllegalArgumentException("Invalid MCP endpoint");
        return url;
    }

    /**
     * Synchronized so that probes, the discovered swap and the revision counter do not interleave
     * with configure or close.
     */
    synchronized List<Observation> discover() throws InterruptedException {
        var sidecars = registrations.values().stream()
                .filter(registration -> registration.authorized().getAsBoolean())
                .map(Registration::sidecar)
                .toList();
        try (var executor = Executors.newVirtualThreadPerTaskExecutor()) {
            // Probes run on virtual threads. invokeAll returns futures in task order, so the size
            // of next before each add is that future's index into sidecars.
            var tasks = sidecars.stream().<Callable<Discovered>>map(sidecar -> () -> discover(sidecar)).toList();
            var previous = new TreeMap<String, Discovered>();
            discovered.forEach(item -> previous.put(item.sidecar().id(), item));
            var next = new ArrayList<Discovered>();
            // The 6 second limit is for the whole batch. Tasks still running then are cancelled
            // and reported through the cancelled branch.
            for (var result : executor.invokeAll(tasks, 6, TimeUnit.SECONDS)) {
                var index = next.size();
                if (result.isCancelled()) {
                    next.add(unavailable(sidecars.get(index), previous));
                    continue;
                }
                var item = result.resultNow();
                next.add(item.online() ? item : unavailable(item.sidecar(), previous));
            }
            // Drops results for sidecars that were replaced or lapsed while the probes ran, so a
            // stale catalog is never published.
            discovered = next.stream().filter(this::current).toList();
            publishTools();
            LOG.trace("Refresh Appliance MCP catalog [registered={}, reachable={}]",
                    sidecars.size(), discovered.stream().filter(Discovered::online).count());
            return discovered.stream().map(item -> {
                var catalog = item.catalog();
                // A sidecar that was never reached has a null catalog and reports zero for every
                // count.
                return new Observation(item.sidecar().id(), item.online(),
                        catalog == null ? 0 : catalog.tools().size(),
                        catalog == null ? 0 : catalog.prompts().size(),
                        catalog == null ? 0 : catalog.resources().size(),
                        catalog == null ? 0 : catalog.templates().size());
            }).toList();
        }
    }

    /**
     * Keeps the last catalog only if it came from this same sidecar instance. The entry is marked
     * offline, so its tools stop being listed while its names still resolve.
     */
    private static Discovered unavailable(ApplianceMcpSidecar sidecar, Map<String, Discovered> previous) {
        var last = previous.get(sidecar.id());
        return new Discovered(sidecar,
                last != null && last.sidecar() == sidecar ? last.catalog() : null, false);
    }

    /**
     * True only while the registry still holds this exact sidecar object and it is still
     * authorized.
     */
    private boolean current(Discovered item) {
        var registration = registrations.get(item.sidecar().id());
        return registration != null && registration.sidecar() == item.sidecar()
                && registration.authorized().getAsBoolean();
    }

    private Discovered discover(ApplianceMcpSidecar sidecar) {
        try {
            // Any runtime failure marks the sidecar offline with no catalog. Only the exception's
            // class name is logged.
            return new Discovered(sidecar, sidecar.discover(), true);
        } catch (RuntimeException failure) {
            LOG.debug("Discover MCP sidecar fails [sidecar={}, failure={}]",
                    sidecar.id(), failure.getClass().getSimpleName());
            return new Discovered(sidecar, null, false);
        }
    }

    /**
     * After close this does nothing. Otherwise the new settings take effect at once, and listeners
     * are notified if the exposed tools change.
     */
    synchronized void configure(Settings nextSettings) {
        if (closed) return;
        settings = nextSettings;
        publishTools();
    }

    private void publishTools() {
        // Compares the whole rebuilt list with the last published one, so a revision is emitted
        // only on a real change. Example: the first change after start emits "<instance>-1".
        var nextTools = tools(exposedSidecars());
        if (!nextTools.equals(reportedTools)) {
            reportedTools = nextTools;
            toolChanges.tryEmitNext(catalogInstance + "-" + (catalogRevision += 1));
        }
    }

    boolean enabled() {
        // The compact constructor of Settings never leaves gatewayEnabled null, so this equals its
        // boolean value.
        return Boolean.TRUE.equals(settings.gatewayEnabled());
    }

    Publisher<Void> serve(HttpServerRequest request, HttpServerResponse response, BooleanSupplier admitted) {
        // Set before any branch, so even 404 and error responses carry it.
        response.header("Cache-Control", "no-store");
        var metadata = Set.of(ApplianceMcpAuthorization.METADATA_PATH,
                        "/.well-known/oauth-protected-resource")
                .contains(request.uri());
        // Unknown paths and a disabled gateway both answer 404.
        if (!("/mcp".equals(request.uri()) || metadata) || !enabled()) return response.status(404).send();
        // Any request with an Origin header gets 403. A missing protocol header is allowed, but an
        // unsupported one gets 400.
        if (request.requestHeaders().contains("Origin")) return response.status(403).send();
        var protocol = request.requestHeaders().get("MCP-Protocol-Version");
        if (protocol != null && !VERSIONS.contains(protocol)) return response.status(400).send();
        ApplianceMcpAuthorization.Caller caller;
        try {
            caller = caller(request);
        } catch (IllegalArgumentException invalid) {
            return response.status(400).send();
        }
        if (metadata) {
            if (!HttpMethod.GET.equals(request.method()))
                return response.status(405).header("Allow", "GET").send();
            // Metadata is built on the request scheduler. Authorization failures become their own
            // status plus an optional WWW-Authenticate challenge.
            return Mono.fromCallable(() -> ApplianceMcpAuthorization.metadata(provider(), caller))
                    .subscribeOn(requests)
                    .flatMap(body -> response.header("Content-Type", "application/json")
                            .sendString(Mono.just(body))
                            .then())
                    .onErrorResume(ApplianceMcpAuthorization.Failure.class,
                            failure -> authorizationFailure(response, failure));
        }
        if (HttpMethod.GET.equals(request.method())) {
            // The stream stays open only while both the caller's admission and this access grant
            // remain current. takeWhile in watchTools checks this before each frame.
            return Mono.fromCallable(() -> authorize(caller, "GET", null))
                    .subscribeOn(requests)
                    .flatMap(access -> watchTools(
                            request,
                            response,
                            () -> admitted.getAsBoolean() && access.current().getAsBoolean()))
                    .onErrorResume(ApplianceMcpAuthorization.Failure.class,
                            failure -> authorizationFailure(response, failure));
        }
        if (!HttpMethod.POST.equals(request.method()))
            return response.status(405).header("Allow", "GET, POST").send();

        // A one-element array serves as a mutable byte counter inside the lambda.
        var bytes = new int[1];
        return request.receive()
                .handle((buffer, sink) -> {
                    // The check is written as a subtraction so the counter never overflows.
                    // Example: after 1,000,000 bytes, a 48,576-byte buffer still fits, but 48,577
                    // bytes triggers 413.
                    if (buffer.readableBytes() > MAX_BODY - bytes[0]) sink.error(new RequestTooLarge());
                    else {
                        bytes[0] += buffer.readableBytes();
                        sink.next(buffer.retain());
                    }
                })
                .as(ByteBufFlux::fromInbound)
                .aggregate()
                .asString()
                .defaultIfEmpty("")
                .timeout(REQUEST_BODY_TIMEOUT)
                .flatMap(body -> Mono.fromCallable(() -> dispatch(body, caller)).subscribeOn(requests))
                .flatMap(result -> result == Accepted.INSTANCE
                        ? response.status(202).send().then()
                        : response.header("Content-Type", "application/json")
                                .sendString(Mono.just((String) result))
                                .then())
                .onErrorResume(ApplianceMcpAuthorization.Failure.class,
                        failure -> authorizationFailure(response, failure))
                .onErrorResume(RequestTooLarge.class, failure -> response.status(413).send().then())
                .onErrorResume(TimeoutException.class, failure -> response.status(408).send().then())
                .onErrorResume(RejectedExecutionException.class, failure ->
                        response.status(503).send().then());
    }

    private static ApplianceMcpAuthorization.Caller caller(HttpServerRequest request) {
        // More than one Authorization header, a missing Host, or a credential over 16,384
        // characters is refused with 400.
        var authorization = request.requestHeaders().getAll("Authorization");
        if (authorization.size() > 1 || !request.requestHeaders().contains("Host"))
            throw new IllegalArgumentException();
        var value = authorization.isEmpty() ? null : authorization.getFirst();
        if (value != null && value.length() > 16_384) throw new IllegalArgumentException();
        // The protected resource is rebuilt from the request scheme and Host and must come out
        // with path exactly "/mcp". For example, a Host of "host:8080/x" yields path "/x/mcp" and
        // is refused.
        var resource = endpoint(request.scheme() + "://" + request.requestHeaders().get("Host") + "/mcp");
        if (!"/mcp".equals(resource.getRawPath())) throw new IllegalArgumentException();
        return new ApplianceMcpAuthorization.Caller(resource, value);
    }

    private Mono<Void> authorizationFailure(
            HttpServerResponse response,
            ApplianceMcpAuthorization.Failure failure) {
        // Only the status is logged, never the challenge or the credential.
        LOG.debug("Authorize Appliance MCP request [status={}]", failure.status);
        if (failure.challenge != null) response.header("WWW-Authenticate", failure.challenge);
        return response.status(failure.status).send().then();
    }

    private ApplianceMcpAuthorization.Access authorize(
            ApplianceMcpAuthorization.Caller caller,
            String method,
            String tool) {
        // Every currently authorized sidecar is offered as a destination, whether or not the
        // settings expose it.
        var destinations = registrations.values().stream()
                .filter(registration -> registration.authorized().getAsBoolean())
                .map(registration -> new ApplianceMcpAuthorization.Destination(
                        registration.sidecar().id(),
                        registration.sidecar().endpoint()))
                .toList();
        return ApplianceMcpAuthorization.authorize(provider(), caller, method, tool, destinations);
    }

    private Mono<Void> watchTools(
            HttpServerRequest request,
            HttpServerResponse response,
            BooleanSupplier admitted) {
        // The Accept header must list text/event-stream. Parameters are ignored and case does not
        // matter, so "Text/Event-Stream; q=0.9, application/json" is accepted and a missing header
        // gets 406.
        var accept = request.requestHeaders().get("Accept");
        if (accept == null || Stream.of(accept.split(","))
                .map(value -> value.split(";", 2)[0].strip().toLowerCase(Locale.ROOT))
                .noneMatch("text/event-stream"::equals))
            return response.status(406).send().then();
        // Deferred so that admission and the listener permit are checked when the response is
        // subscribed, not when it is assembled.
        return Mono.defer(() -> {
            if (!admitted.getAsBoolean()) return response.status(404).send().then();
            if (!listeners.tryAcquire()) return response.status(503).send().then();
            var seen = request.requestHeaders().get("Last-Event-ID");
            // The replayed latest revision is sent at once unless it equals Last-Event-ID. A
            // client that reconnects already up to date therefore gets no redundant change event.
            var changes = toolChanges.asFlux()
                    .onBackpressureLatest()
                    .filter(revision -> !revision.equals(seen))
                    .map(revision -> "id: " + revision + "\ndata: " + TOOL_CHANGE + "\n\n");
            var ready = Flux.<String>just(": connected\n\n");
            // Comment frames every 8 seconds keep the connection alive. Ticks the client cannot
            // take yet are dropped.
            var heartbeat = Flux.interval(Duration.ofSeconds(8))
                    .onBackpressureDrop()
                    .map(ignored -> ": keep-alive\n\n");
            var frames = Flux.merge(changes, heartbeat)
                    .startWith(ready)
                    .takeWhile(ignored -> admitted.getAsBoolean());
            // The X-Accel-Buffering header asks buffering reverse proxies to pass frames through,
            // and the always-true predicate flushes every frame. doFinally returns the permit
            // however the stream ends.
            return response.header("Content-Type", "text/event-stream")
                    .header("X-Accel-Buffering", "no")
                    .send(frames.map(frame -> Unpooled.copiedBuffer(frame, StandardCharsets.UTF_8)),
                            ignored -> true)
                    .then()
                    .doFinally(ignored -> listeners.release());
        });
    }

    private Object dispatch(String body, ApplianceMcpAuthorization.Caller caller) throws IOException {
        McpSchema.JSONRPCMessage message;
        try {
            message = McpSchema.deserializeJsonRpcMessage(mapper, body);
        } catch (IOException | IllegalArgumentException invalid) {
            // Even unparseable bodies are authorized first, so a caller without valid credentials
            // gets the authorization status, not a parse error.
            authorize(caller, "unknown", null);
            return mapper.writeValueAsString(error(null, -32700, "Invalid JSON-RPC message"));
        }
        var method = switch (message) {
            case McpSchema.JSONRPCRequest request -> request.method();
            case McpSchema.JSONRPCNotification notification -> notification.method();
            case null, default -> "unknown";
        };
        // The tool name goes to authorization only if it has 1 to 256 safe characters. Otherwise
        // null is passed.
        var calledTool = message instanceof McpSchema.JSONRPCRequest request
                && request.params() instanceof Map<?, ?> parameters
                && parameters.get("name") instanceof String name
                && name.matches("[A-Za-z0-9_.-]{1,256}") ? name : null;
        var access = authorize(caller, safeMethod(method == null ? "unknown" : method), calledTool);
        // Notifications are accepted only after authorization and are otherwise ignored.
        if (message instanceof McpSchema.JSONRPCNotification) return Accepted.INSTANCE;
        // The request needs a string or numeric id, jsonrpc "2.0" and a method. Otherwise the
        // error carries a null id.
        if (!(message instanceof McpSchema.JSONRPCRequest request)
                || !(request.id() instanceof String || request.id() instanceof Number)
                || !"2.0".equals(request.jsonrpc())
                || request.method() == null)
            return mapper.writeValueAsString(error(null, -32600, "Invalid JSON-RPC request"));

        // Diagnostics receive the raw method name. The log and the trace keep only the allowlisted
        // form.
        var trace = new Invocation(safeMethod(request.method()), diagnostics.begin(request.method()));
        LOG.debug("Dispatch Appliance MCP request [method={}]", trace.method);
        try {
            var result = invoke(request, trace, access);
            // A tool result with isError true is recorded as TOOL_ERROR, but it is still returned
            // to the client as a normal JSON-RPC result.
            trace.outcome = result instanceof McpSchema.CallToolResult tool
                    && Boolean.TRUE.equals(tool.isError()) ? "TOOL_ERROR" : "SUCCESS";
            return mapper.writeValueAsString(McpSchema.JSONRPCResponse.result(request.id(), result));
        } catch (RpcFailure failure) {
            // forward may already have set UNAVAILABLE or UPSTREAM_ERROR. Only the default FAILED
            // outcome is downgraded to REJECTED.
            if ("FAILED".equals(trace.outcome)) trace.outcome = "REJECTED";
            return mapper.writeValueAsString(error(request.id(), failure.code, failure.getMessage()));
        } catch (IllegalArgumentException | JsonParseException invalid) {
            trace.outcome = "REJECTED";
            return mapper.writeValueAsString(error(request.id(), -32602, "Invalid request parameters"));
        } finally {
            // Runs on every path, including authorization failures that propagate, which keep the
            // outcome FAILED.
            diagnostics.finish(trace.slot, trace.sidecar, trace.name, trace.outcome);
            LOG.debug("Complete Appliance MCP request [method={}, sidecar={}, name={}, outcome={}, durationMs={}]",
                    trace.method, trace.sidecar, trace.name, trace.outcome,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - trace.start));
        }
    }

    /**
     * Limits the method names passed to authorization and the logs to a fixed set. Everything else
     * becomes "unknown".
     */
    private static String safeMethod(String method) {
        return switch (method) {
            case "initialize", "notifications/initialized", "ping", "tools/list", "prompts/list",
                            "resources/list", "resources/templates/list", "tools/call", "prompts/get",
                            "resources/read" ->
                    method;
            default -> "unknown";
        };
    }

    /**
     * Mutable trace for one request. forward fills in sidecar and name, and outcome stays FAILED
     * until some branch sets it.
     */
    private static final class Invocation {
        private final String method;
        private final ApplianceMcpDiagnostics.Slot slot;
        private final long start = System.nanoTime();
        private String sidecar;
        private String name;
        private String outcome = "FAILED";

        private Invocation(String method, ApplianceMcpDiagnostics.Slot slot) {
            this.method = method;
            this.slot = slot;
        }
    }

    private List<Discovered> exposedSidecars() {
        // Settings are read once, so one request sees a single consistent set. The result can
        // include offline sidecars that still hold a catalog.
        var grant = settings;
        if (!Boolean.TRUE.equals(grant.gatewayEnabled())) return List.of();
        return discovered.stream()
                .filter(this::current)
                .filter(item -> item.catalog() != null && grant.exposes(item.sidecar().id()))
                .toList();
    }

    /**
     * Fetches catalogs live for a protected caller. Only sidecars that are authorized, exposed by
     * settings and granted to this access are included. Each one is queried with its own
     * credential.
     */
    private List<Discovered> privateCatalog(ApplianceMcpAuthorization.Access access) {
        var sidecars = registrations.values().stream()
                .filter(registration -> registration.authorized().getAsBoolean())
                .map(Registration::sidecar)
                .filter(sidecar -> settings.exposes(sidecar.id())
                        && access.grants().containsKey(sidecar.id()))
                .toList();
        try (var executor = Executors.newVirtualThreadPerTaskExecutor()) {
            var tasks = sidecars.stream().<Callable<Discovered>>map(sidecar -> () -> {
                var token = access.credential(new ApplianceMcpAuthorization.Destination(
                        sidecar.id(), sidecar.endpoint()));
                try {
                    return new Discovered(
                            sidecar,
                            sidecar.discover(token, () -> requireCurrent(access, sidecar)),
                            true);
                } catch (RuntimeException failure) {
                    // Upstream failures are mapped through the authorization rules. Any status
                    // other than 503 is a denial and ends the whole request. A 503 just leaves
                    // that sidecar out.
                    var denied = ApplianceMcpAuthorization.upstreamFailure(failure, access);
                    if (denied.status != 503) throw denied;
                    LOG.debug("Discover private MCP sidecar fails [sidecar={}, failure={}]",
                            sidecar.id(), failure.getClass().getSimpleName());
                    return new Discovered(sidecar, null, false);
                }
            }).toList();
            var catalogs = new ArrayList<Discovered>();
            // Tasks still running after 6 seconds are skipped. result.get rethrows a denial as
            // ExecutionException, handled below.
            for (var result : executor.invokeAll(tasks, 6, TimeUnit.SECONDS)) {
                if (result.isCancelled()) continue;
                var item = result.get();
                if (current(item) && item.catalog() != null) catalogs.add(item);
            }
            // Confirms the grant is still valid after all fetches finish. Only online,
            // still-current catalogs are returned.
            access.requireCurrent();
            return List.copyOf(catalogs);
        } catch (InterruptedException failure) {
            // Restores the interrupt flag before reporting the gateway as unavailable.
            Thread.currentThread().interrupt();
            throw ApplianceMcpAuthorization.unavailable();
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof ApplianceMcpAuthorization.Failure denied) throw denied;
            throw ApplianceMcpAuthorization.unavailable();
        }
    }

    private static final class RequestTooLarge extends RuntimeException {}

    private static List<McpSchema.Tool> tools(List<Discovered> sidecars) {
        // The hello tool always comes first. After it come the tools of each online sidecar in
        // list order, sorted by name and renamed with the prefix. For example, sidecar "files.v2"
        // with tool "read" is listed as "files_dv2__read". All other tool fields are copied
        // unchanged.
        return Stream.concat(Stream.of(HELLO), sidecars.stream()
                .filter(Discovered::online)
                .flatMap(item -> item.catalog().tools().stream()
                        .sorted(Comparator.comparing(McpSchema.Tool::name))
                        .map(tool -> new McpSchema.Tool(
                                name(item, tool.name()),
                                tool.title(),
                                tool.description(),
                                tool.inputSchema(),
                                tool.outputSchema(),
                                tool.annotations(),
                                tool.meta(),
                                tool.icons()))))
                .toList();
    }

    private Object invoke(
            McpSchema.JSONRPCRequest request,
            Invocation trace,
            ApplianceMcpAuthorization.Access access) {
        // The grant is checked before any catalog work is done.
        access.requireCurrent();
        // initialize, ping and a hello call need no catalog, which avoids a private catalog fetch
        // for them.
        var runtimeCatalog = !Set.of("initialize", "ping").contains(request.method());
        if ("tools/call".equals(request.method())
                && request.params() instanceof Map<?, ?> parameters
                && HELLO.name().equals(parameters.get("name")))
            runtimeCatalog = false;
        // Protected access always fetches live through privateCatalog. Otherwise the cached
        // discovery results filtered by settings are used.
        var active = !runtimeCatalog ? List.<Discovered>of()
                : access.protectedCatalog() ? privateCatalog(access) : exposedSidecars();
        return switch (request.method()) {
            case "initialize" -> {
                var initialize = mapper.convertValue(request.params(), McpSchema.InitializeRequest.class);
                if (initialize == null || initialize.protocolVersion() == null)
                    throw new IllegalArgumentException();
                // A supported requested version is echoed back. Any other version gets the first
                // entry of VERSIONS.
                var protocol = VERSIONS.contains(initialize.protocolVersion())
                        ? initialize.protocolVersion()
                        : VERSIONS.getFirst();
                yield new McpSchema.InitializeResult(protocol, CAPABILITIES,
                        new McpSchema.Implementation(SERVER_NAME, "0.1.0"), null);
            }
            case "ping" -> Map.of();
            case "tools/list" -> new McpSchema.ListToolsResult(tools(active), null);
            // Prompts are renamed the same way as tools but are not sorted.
            case "prompts/list" -> new McpSchema.ListPromptsResult(active.stream()
                    .filter(Discovered::online)
                    .flatMap(item -> item.catalog().prompts().stream()
                            .map(prompt -> new McpSchema.Prompt(
                                    name(item, prompt.name()),
                                    prompt.title(),
                                    prompt.description(),
                                    prompt.arguments(),
                                    prompt.meta(),
                                    prompt.icons())))
                    .toList(), null);
            case "resources/list" -> {
                // Resource URIs are not prefixed, so they must be distinct across sidecars.
                // Otherwise the request fails.
                checkResourceConflicts(active);
                yield new McpSchema.ListResourcesResult(active.stream()
                        .filter(Discovered::online)
                        .flatMap(item -> item.catalog().resources().stream()).toList(), null);
            }
            case "resources/templates/list" -> {
                checkResourceConflicts(active);
                yield new McpSchema.ListResourceTemplatesResult(active.stream()
                        .filter(Discovered::online)
                        .flatMap(item -> item.catalog().templates().stream()).toList(), null);
            }
            case "tools/call" -> {
                var call = mapper.convertValue(request.params(), McpSchema.CallToolRequest.class);
                if (call == null) throw new IllegalArgumentException();
                if (HELLO.name().equals(call.name())) {
                    // hello takes no arguments. A non-empty arguments map is refused with -32602.
                    if (call.arguments() != null && !call.arguments().isEmpty())
                        throw new IllegalArgumentException();
                    trace.name = HELLO.name();
                    yield hello();
                }
                // Offline sidecars still resolve here, so a call to one of their tools fails as
                // unavailable in forward rather than as unknown.
                var target = named(active, call.name(), item -> item.catalog().tools().stream()
                        .map(McpSchema.Tool::name).toList());
                yield forward(trace, target.sidecar(), target.name(), access,
                        client -> client.callTool(new McpSchema.CallToolRequest(
                                target.name(), call.arguments(), call.meta())));
            }
            case "prompts/get" -> {
                var prompt = mapper.convertValue(request.params(), McpSchema.GetPromptRequest.class);
                if (prompt == null) throw new IllegalArgumentException();
                var target = named(active, prompt.name(), item -> item.catalog().prompts().stream()
                        .map(McpSchema.Prompt::name).toList());
                yield forward(trace, target.sidecar(), target.name(), access,
                        client -> client.getPrompt(new McpSchema.GetPromptRequest(
                                target.name(), prompt.arguments(), prompt.meta())));
            }
            case "resources/read" -> {
                var resource = mapper.convertValue(request.params(), McpSchema.ReadResourceRequest.class);
                if (resource == null || resource.uri() == null) throw new IllegalArgumentException();
                // A sidecar owns the URI if it lists it exactly or any of its templates matches
                // it. More than one owner is a conflict.
                var owners = active.stream().filter(item -> item.catalog().resources().stream()
                                .anyMatch(candidate -> candidate.uri().equals(resource.uri()))
                                || item.catalog().templates().stream()
                                .anyMatch(template -> URI_TEMPLATES.create(template.uriTemplate())
                                        .matches(resource.uri())))
                        .toList();
                yield forward(trace, unique(owners), null, access, client -> client.readResource(resource));
            }
            // Any other method gets JSON-RPC "method not found" (-32601).
            default -> throw new RpcFailure(-32601, "MCP method unavailable");
        };
    }

    private McpSchema.CallToolResult hello() {
        // Example: for a reference "abc" the text is "appliance-mcp-gateway (abc)". For null, the
        // reference field is left out entirely.
        var reference = installationReference.get();
        var data = reference == null
                ? Map.<String, String>of("server", SERVER_NAME)
                : Map.of("server", SERVER_NAME, "installationReference", reference);
        var label = reference == null ? SERVER_NAME : SERVER_NAME + " (" + reference + ")";
        return McpSchema.CallToolResult.builder()
                .structuredContent(data)
                .addTextContent(label)
                .isError(false)
                .build();
    }

    private static Discovered unique(List<Discovered> owners) {
        // No owner means an unknown name or URI (-32602). Several owners means a conflict
        // (-32000).
        if (owners.isEmpty()) throw new RpcFailure(-32602, "MCP item unavailable");
        if (owners.size() != 1) throw new RpcFailure(-32000, "Conflicting sidecar catalog entries");
        return owners.getFirst();
    }

    private static void checkResourceConflicts(List<Discovered> active) {
        var resources = new HashSet<String>();
        var templates = new HashSet<String>();
        // The sets are shared across all sidecars, so a URI or template string that repeats
        // anywhere, even within one sidecar, fails on its second add. Templates are compared as
        // text only.
        for (var item : active)
            if (item.catalog().resources().stream().anyMatch(resource -> !resources.add(resource.uri()))
                    || item.catalog().templates().stream()
                    .anyMatch(template -> !templates.add(template.uriTemplate())))
                throw new RpcFailure(-32000, "Conflicting sidecar resource URIs");
    }

    /** Escapes '_' and '.' in the sidecar ID so the "__" separator stays unambiguous. */
    private static String prefix(Discovered item) {
        // '_' is replaced before '.', so the '_' added by "_d" is not escaped again. For example,
        // "a_b.c" becomes "a_ub.c" and then "a_ub_dc".
        return item.sidecar().id().replace("_", "_u").replace(".", "_d");
    }

    private static String name(Discovered item, String name) {
        return prefix(item) + "__" + name;
    }

    private static Target named(
            List<Discovered> active,
            String qualified,
            Function<Discovered, List<String>> names) {
        // A missing name is a parameter error.
        if (qualified == null) throw new IllegalArgumentException();
        var owners = active.stream().filter(item -> names.apply(item).stream()
                .anyMatch(name -> name(item, name).equals(qualified))).toList();
        var owner = unique(owners);
        // Strips the escaped prefix plus the two-character separator. For example, "a_ub_dc__run"
        // yields "run" for sidecar "a_b.c".
        return new Target(owner, qualified.substring(prefix(owner).length() + 2));
    }

    private <T> T forward(
            Invocation trace,
            Discovered item,
            String targetName,
            ApplianceMcpAuthorization.Access access,
            Function<McpSyncClient, T> request) {
        trace.sidecar = item.sidecar().id();
        // Only a name of 1 to 128 safe characters is recorded for diagnostics. Resource reads pass
        // null.
        trace.name = targetName != null && targetName.matches("[A-Za-z0-9_.-]{1,128}")
                ? targetName : null;
        LOG.trace("Route Appliance MCP request [method={}, sidecar={}, name={}]",
                trace.method, trace.sidecar, trace.name);
        // An offline or replaced sidecar fails fast as UNAVAILABLE without a connection attempt.
        if (!item.online() || !current(item)) {
            trace.outcome = "UNAVAILABLE";
            throw new RpcFailure(-32000, "MCP sidecar unavailable: " + item.sidecar().id());
        }
        // A per-destination credential is used only for protected access. Otherwise the sidecar is
        // called without a token.
        var token = access.protectedCatalog()
                ? access.credential(new ApplianceMcpAuthorization.Destination(
                        item.sidecar().id(), item.sidecar().endpoint()))
                : null;
        try (var client = item.sidecar().connect(CALL_TIMEOUT, token,
                () -> requireCurrent(access, item.sidecar()))) {
            // Checked again after connecting, so a grant or registration lost during the connect
            // is not used to send the request.
            requireCurrent(access, item.sidecar());
            return request.apply(client);
        } catch (RuntimeException failure) {
            // For protected access, failures keep their authorization meaning. Otherwise any
            // runtime failure becomes a generic -32000 error naming only the sidecar.
            if (access.protectedCatalog())
                throw ApplianceMcpAuthorization.upstreamFailure(failure, access);
            trace.outcome = "UPSTREAM_ERROR";
            LOG.debug("Forward MCP call fails [sidecar={}, failure={}]",
                    item.sidecar().id(), failure.getClass().getSimpleName());
            throw new RpcFailure(-32000, "MCP sidecar did not complete the request: " + item.sidecar().id());
        }
    }

    /**
     * Throws unavailable if the grant lapsed, or if the registry no longer holds this exact,
     * authorized sidecar instance.
     */
    private void requireCurrent(ApplianceMcpAuthorization.Access access, ApplianceMcpSidecar sidecar) {
        access.requireCurrent();
        var current = registrations.get(sidecar.id());
        if (current == null || current.sidecar() != sidecar || !current.authorized().getAsBoolean())
            throw ApplianceMcpAuthorization.unavailable();
    }

    private static McpSchema.JSONRPCResponse error(Object id, int code, String message) {
        return McpSchema.JSONRPCResponse.error(id,
                new McpSchema.JSONRPCResponse.JSONRPCError(code, message));
    }

    @Override
    public synchronized void close() {
        // Runs while closed is still false, so settings are disabled and listeners get a final
        // tool change first. Then further configure calls are blocked, the change sink is
        // completed and the scheduler disposed.
        configure(new Settings(null, Set.of()));
        closed = true;
        toolChanges.tryEmitComplete();
        requests.dispose();
    }

    /**
     * Sentinel that dispatch returns instead of a JSON string to signal a 202 with no body.
     */
    private enum Accepted { INSTANCE }

    /**
     * The owning sidecar and the item name without its gateway prefix.
     */
    private record Target(Discovered sidecar, String name) {}

    /**
     * code is the JSON-RPC error code. The message is sent to the client as is.
     */
    private static final class RpcFailure extends RuntimeException {
        private final int code;

        private RpcFailure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * catalog is null when the sidecar was never reached. online false with a catalog means the
     * data is from an earlier probe of the same instance.
     */
    private record Discovered(
            ApplianceMcpSidecar sidecar,
            ApplianceMcpSidecar.Catalog catalog,
            boolean online) {}

    /**
     * Per-sidecar summary returned by discover. Counts are zero when there is no catalog.
     */
    record Observation(String id, boolean online, int tools, int prompts, int resources,
                       int resourceTemplates) {}

    /**
     * Selected advertised MCP sidecars. {@code gatewayEnabled == null} means the gateway is
     * enabled exactly when a client URL is configured.
     */
    record Settings(
            String clientUrl,
            Set<String> enabledSidecars,
            boolean useRegisteredSidecars,
            Boolean gatewayEnabled) {
        /**
         * No explicit gatewayEnabled, so it follows whether a client URL is given.
         */
        Settings(String clientUrl, Set<String> enabledSidecars, boolean useRegisteredSidecars) {
            this(clientUrl, enabledSidecars, useRegisteredSidecars, null);
        }

        /**
         * Uses an explicit sidecar list rather than every registered sidecar.
         */
        Settings(String clientUrl, Set<String> enabledSidecars) {
            this(clientUrl, enabledSidecars, false);
        }

        Settings {
            // After this line gatewayEnabled is never null. useRegisteredSidecars discards any
            // explicit list, and Set.copyOf rejects a null set or null elements.
            gatewayEnabled = gatewayEnabled == null ? clientUrl != null : gatewayEnabled;
            enabledSidecars = useRegisteredSidecars ? Set.of() : Set.copyOf(enabledSidecars);
            // A disabled gateway with any exposure is refused. Settings(null, Set.of()) is the
            // only way to express "off".
            if (!gatewayEnabled && (useRegisteredSidecars || !enabledSidecars.isEmpty()))
                throw new IllegalArgumentException("Disabled MCP gateway cannot expose sidecars");
            // With a client URL, the URL must be plain http with path "/mcp". Sidecar IDs are
            // checked only in this case.
            if (clientUrl != null) {
                var url = ApplianceMcpGateway.endpoint(clientUrl);
                if (!"http".equals(url.getScheme()) || !"/mcp".equals(url.getRawPath())
                        || url.getPort() == 0)
                    throw new IllegalArgumentException("Expected an HTTP /mcp client URL");
                if (enabledSidecars.stream().anyMatch(id -> !SIDECAR_ID.matcher(id).matches()))
                    throw new IllegalArgumentException("Invalid sidecar ID");
            }
        }

        boolean exposes(String id) {
            // With the gateway enabled and no client URL, every sidecar is exposed. Otherwise a
            // sidecar is exposed only under useRegisteredSidecars or when its ID is listed.
            return gatewayEnabled && (clientUrl == null || useRegisteredSidecars
                    || enabledSidecars.contains(id));
        }
    }
}
