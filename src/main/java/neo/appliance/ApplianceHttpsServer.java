/*
 * Serves HTTPS, TLS 1.3 only, on all interfaces, in two roles. The first is one exact management
 * path that takes POSTed JSON commands and hands them to ApplianceManagement. The second is a
 * gateway that forwards other browser requests and WebSocket upgrades to the cloud origin, using
 * cloud cookies kept in a server-side session found by the browser's cookie token. handle checks
 * the path, routes management, blocks service namespaces, then checks method, session, workspace
 * scope, the Mini header, Host and Origin before it builds a per-request upstream client from
 * allow-listed headers. It relays the response with redirects rewritten to local paths. start and
 * close are synchronized around the volatile server; close also clears every session and closes
 * the tracked connections.
 */
package neo.appliance;

import com.google.gson.JsonParseException;

import io.netty.channel.ChannelOption;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.resolver.DefaultAddressResolverGroup;
import io.netty.util.concurrent.ImmediateEventExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

/** HTTPS listener for Appliance management and a session-bound gateway to the cloud origin. */
final class ApplianceHttpsServer implements AutoCloseable {
    /**
     * Management is served only when the raw request URI equals this text exactly, so the same
     * path with a query string gets 404.
     */
    static final String MANAGEMENT_PATH = "/appliance/management";
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceHttpsServer.class);

    /** Bounds concurrent management dispatches. */
    private final Semaphore managementCapacity = new Semaphore(16);
    private final ApplianceManagement management;
    /**
     * Takes as scope a leading "/organizations/" plus 36 hex digits or hyphens, but only where a
     * slash or the end follows. handle compares the scope with session.workspace() and strips it
     * before the path checks.
     */
    private static final Pattern WORKSPACE =
            Pattern.compile("^/organizations/[0-9a-f-]{36}(?=/|$)");
    /** Rejects encoded slashes, backslashes, dots, percent signs and semicolons, literal
     *  backslashes and semicolons, and control characters. */
    private static final Pattern UNSAFE_PATH =
            Pattern.compile("(?i)%2f|%5c|%2e|%25|%3b|\\\\|;|[\\p{Cntrl}]");
    /**
     * The (?:/|$) tail matches whole segments only, so "/admin" and "/admin/x" are blocked while
     * "/adminx" is forwarded.
     */
    private static final Pattern SERVICE_ONLY = Pattern.compile(
            "^/(?:appliance|internal|admin|actuator|test|oauth|mcp|api-docs|swagger-ui|"
                    + "api/(?:appliance|runner)|ws/runner|organizations/switch|"
                    + "public/(?:signin|signup|auth|iam))(?:/|$)");
    /** Paths forwarded without the session's organization header. */
    private static final Pattern NON_WORKSPACE = Pattern.compile("^/(?:public|p|\\.well-known|"
            + "_assets|css|js|images|account|mini|organizations|telegram|meta|openai|"
            + "api/(?:public|v1|accounting/v1))(?:/|$)");
    /**
     * These are the only browser headers copied upstream. Any other header the browser sends, such
     * as its own Cookie, is dropped; the upstream Cookie comes from the session.
     */
    private static final List<String> REQUEST_HEADERS = List.of("Accept", "Accept-Language",
            "Content-Type", "Range", "If-None-Match", "If-Modified-Since", "If-Match",
            "If-Unmodified-Since", "If-Range", "X-Requested-With", "X-CSRF-Token",
            "X-Nilo-Project", "X-Nilo-Mailbox");
    /** Request header that selects the account Mini workspace. */
    private static final String MINI_WORKSPACE = "X-Nilo-Mini-Workspace";
    private static final String MINI_ACCOUNT_PATH = "/mini/workspaces/account";
    /**
     * Compared with the full decoded path to leave off the organization header, and with the
     * stripped path in admitsMiniHeader.
     */
    private static final String MINI_ACCOUNT_SOCKET = "/ws/app-data/workspaces/account";
    private static final Set<String> MINI_ACCOUNT_READS = Set.of("/api/session",
            "/profile/nilo-appearance", "/components/neo-calendar-alerts",
            "/components/neo-day-outlook", "/components/neo-message-mini");
    /**
     * Only these response headers, plus every Content-Security-Policy value, reach the browser.
     * Set-Cookie from the cloud is not copied but passed to the session.
     */
    private static final List<String> RESPONSE_HEADERS = List.of("Content-Type",
            "Content-Disposition", "Content-Range", "Cache-Control", "ETag", "Last-Modified",
            "Accept-Ranges", "Content-Language", "Retry-After", "Vary", "X-Nilo-Release",
            "X-Nilo-Transient-State-Not-Started", "X-Frame-Options",
            "X-Content-Type-Options", "Referrer-Policy");

    private final ApplianceCloudSessions sessions;
    /**
     * Retries are off so a failed request, POST included, is not sent to the cloud a second time;
     * connecting gives up after five seconds.
     */
    private final HttpClient cloud = HttpClient.create().compress(true)
            .disableRetry(true)
            .resolver(DefaultAddressResolverGroup.INSTANCE)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000);
    private final URI origin;
    private final HttpServer listener;
    /**
     * Holds every accepted channel so close can shut connections that outlive the disposed server;
     * ImmediateEventExecutor completes group futures on the calling thread.
     */
    private final DefaultChannelGroup connections =
            new DefaultChannelGroup(ImmediateEventExecutor.INSTANCE);
    /**
     * volatile lets port and active read it without the lock; it is written only inside the
     * synchronized start and close.
     */
    private volatile DisposableServer server;

    ApplianceHttpsServer(Path installed, ApplianceManagement management, URI origin, int port)
            throws Exception {
        this(installed, management, origin, port, true);
    }

    /** Starts listening right away only when {@code active} is set. */
    ApplianceHttpsServer(Path installed, ApplianceManagement management, URI origin, int port, boolean active)
            throws Exception {
        this.management = management;
        this.sessions = management.cloudSessions();
        this.origin = origin;
        // Built in the constructor, so unusable key material makes construction throw before
        // anything is bound.
        SslContext tls = SslContextBuilder.forServer(ApplianceTls.keyManager(installed))
                .sslProvider(SslProvider.JDK).protocols("TLSv1.3").build();
        this.listener = HttpServer.create().host("0.0.0.0").port(port)
                .secure(spec -> spec.sslContext(tls)).handle(this::handle);
        if (active) start();
    }

    /** Binds the listener unless it is already running. */
    synchronized void start() {
        if (!active()) {
            // The channel group is attached before binding, so each accepted connection is tracked
            // from the start.
            server = listener.channelGroup(connections).bindNow();
            LOG.info("Start Appliance HTTPS listener [port={}]", server.port());
        }
    }

    /**
     * Each early return answers locally without contacting the cloud; only requests that pass
     * every check are forwarded.
     */
    private Publisher<Void> handle(HttpServerRequest request, HttpServerResponse response) {
        URI uri;
        try {
            uri = URI.create(request.uri());
        } catch (IllegalArgumentException invalid) {
            return response.status(400).send();
        }
        String rawPath = uri.getRawPath();
        // Rejects absolute-form or authority-bearing targets, fragments, paths starting with "//",
        // unsafe sequences in either the raw or the decoded path, and any path that normalization
        // would change or that has "." or ".." segments after decoding. For example, "/a/%2e%2e/b"
        // fails on %2e and "/a/../b" differs from its normalized "/b".
        if (uri.isAbsolute() || uri.getRawAuthority() != null || rawPath == null
                || !rawPath.startsWith("/") || uri.getRawFragment() != null || rawPath.startsWith("//")
                || UNSAFE_PATH.matcher(rawPath).find() || UNSAFE_PATH.matcher(uri.getPath()).find()
                || !rawPath.equals(uri.normalize().getRawPath())
                || List.of(uri.getPath().split("/")).stream()
                        .anyMatch(segment -> segment.equals(".") || segment.equals(".."))) {
            return response.status(400).send();
        }
        String decodedPath = uri.getPath();
        Matcher workspace = WORKSPACE.matcher(decodedPath);
        // For "/organizations/<id>/mail", scope is "/organizations/<id>" and path is "/mail"; a
        // bare "/organizations/<id>" leaves an empty path, which becomes "/".
        String scope = workspace.find() ? workspace.group() : "";
        String path = scope.isEmpty() ? decodedPath : decodedPath.substring(scope.length());
        if (path.isEmpty()) path = "/";
        // The match uses the decoded path, so any target under /appliance other than the exact raw
        // management URI ends at 404 instead of being forwarded.
        if (decodedPath.equals("/appliance") || decodedPath.startsWith("/appliance/")) {
            return request.uri().equals(MANAGEMENT_PATH)
                    ? manage(request, response) : response.status(404).send();
        }
        // Service namespaces are not reachable through the gateway, with or without a workspace prefix.
        if (SERVICE_ONLY.matcher(path).find() || SERVICE_ONLY.matcher(decodedPath).find()) {
            return response.status(404).send();
        }
        boolean read = request.method().equals(HttpMethod.GET) || request.method().equals(HttpMethod.HEAD);
        boolean socket = "websocket".equalsIgnoreCase(request.requestHeaders().get(HttpHeaderNames.UPGRADE));
        // An upgrade must arrive as GET, and apart from GET and HEAD only POST, PUT, PATCH and
        // DELETE are forwarded; anything else is 405.
        if ((socket && !request.method().equals(HttpMethod.GET))
                || (!read && !List.of(HttpMethod.POST, HttpMethod.PUT, HttpMethod.PATCH, HttpMethod.DELETE)
                        .contains(request.method()))) {
            return response.status(405).send();
        }

        // The browser holds only an appliance session token; the cloud cookies stay in the session.
        Set<Cookie> cookies = request.cookies().get(ApplianceCloudSessions.COOKIE);
        // No cookie or several cookies with that name give a null token; when find returns no
        // session, the answer is the 401 expired response.
        String token = cookies != null && cookies.size() == 1 ? cookies.iterator().next().value() : null;
        ApplianceCloudSessions.Session session = sessions.find(token);
        if (session == null) return sessionExpired(response);
        // A workspace-prefixed path must match the session's workspace.
        if (!scope.isEmpty() && !scope.equals(session.workspace())) return response.status(403).send();
        List<String> miniHeaders = request.requestHeaders().getAll(MINI_WORKSPACE);
        // The header counts only when sent once with the value "account", on an unscoped path
        // whose method and path admitsMiniHeader accepts; any other use of it is refused with 403.
        boolean miniHeader = miniHeaders.size() == 1 && "account".equals(miniHeaders.getFirst())
                && scope.isEmpty() && admitsMiniHeader(request.method(), path);
        if (!miniHeaders.isEmpty() && !miniHeader) return response.status(403).send();

        String host = request.requestHeaders().get(HttpHeaderNames.HOST);
        if (host == null || !host.matches("[a-zA-Z0-9.-]+:[0-9]{1,5}")) return response.status(400).send();
        boolean sameOrigin = ("https://" + host).equals(request.requestHeaders().get(HttpHeaderNames.ORIGIN));
        // Sockets and state-changing methods need a matching Origin; GET and HEAD may come without
        // one.
        if ((socket || !read) && !sameOrigin) return response.status(403).send();

        // Logoff is handled here and never forwarded: the session is closed and a 401 with
        // no-store is returned.
        if (decodedPath.equals("/logoff") && request.method().equals(HttpMethod.GET)) {
            sessions.close(token);
            return response.status(401).header(HttpHeaderNames.CACHE_CONTROL, "no-store").send();
        }
        // The organization header is left off for Mini account requests, the account socket,
        // non-workspace paths and the root files below.
        boolean workspaceRequest = !miniHeader
                && !MINI_ACCOUNT_SOCKET.equals(decodedPath) && !NON_WORKSPACE.matcher(path).find()
                && !List.of("/manifest.json", "/service-worker.js", "/offline.html",
                        "/favicon.ico", "/llms.txt", "/llms-full.txt").contains(path);
        // Because uri was checked to have no scheme or authority, resolving it keeps the origin's
        // scheme, host and port and takes the raw path and query as received.
        URI target = origin.resolve(uri);

        // The upstream Origin is set to the cloud origin only when the browser's Origin matched,
        // so a cross-origin read reaches the cloud with no Origin header.
        HttpClient upstream = cloud.headers(headers -> {
            headers.set(HttpHeaderNames.COOKIE, session.upstreamCookies());
            // The tenant URN ends with the workspace id, which is the part of session.workspace()
            // after "/organizations/".
            if (workspaceRequest) headers.set("X-Nilo-Organization",
                    "urn:nilo:tenant:" + session.workspace().substring("/organizations/".length()));
            if (miniHeader) headers.set(MINI_WORKSPACE, "account");
            for (String name : REQUEST_HEADERS) {
                String value = request.requestHeaders().get(name);
                if (value != null) headers.set(name, value);
            }
            if (sameOrigin) headers.set(HttpHeaderNames.ORIGIN, origin.toString());
        });

        if (socket) {
            // An https origin maps to wss and any other scheme to ws; host, port, path and query
            // come from target.
            String scheme = target.getScheme().equals("https") ? "wss" : "ws";
            // Frames flow both ways; retain keeps each received frame's buffer alive until the
            // other side has written it. firstWithSignal ends the bridge as soon as either
            // direction completes or fails and cancels the other.
            return response.sendWebsocket((in, out) ->
                    upstream.websocket().uri(scheme + ":" + target.getRawSchemeSpecificPart())
                            .handle((cloudIn, cloudOut) -> Mono.firstWithSignal(
                                    cloudOut.sendObject(in.receiveFrames().map(WebSocketFrame::retain)).then(),
                                    out.sendObject(cloudIn.receiveFrames().map(WebSocketFrame::retain)).then())));
        }

        // The browser's body is streamed upstream. A failure before response headers are sent
        // becomes a 502 with no-store; after that the error propagates and the connection ends.
        return upstream.request(request.method()).uri(target.toString())
                .send(request.receive().retain())
                .response((received, content) -> {
                    // Cloud Set-Cookie values are handed to the session rather than the browser.
                    session.acceptReleaseAffinity(received.responseHeaders()
                            .getAll(HttpHeaderNames.SET_COOKIE));
                    String location = received.responseHeaders().get(HttpHeaderNames.LOCATION);
                    if (location != null) {
                        // A redirect that leaves the cloud origin gives 502. A redirect to the
                        // sign-in page means the cloud session ended, so the local session is
                        // closed as well.
                        String local = localRedirect(target, location);
                        if (local == null) return response.status(502).send();
                        if (local.equals("/public/signin") || local.startsWith("/public/signin?")) {
                            sessions.close(token);
                            return sessionExpired(response);
                        }
                        response.header(HttpHeaderNames.LOCATION, local);
                    }
                    response.status(received.status());
                    for (String name : RESPONSE_HEADERS) {
                        String value = received.responseHeaders().get(name);
                        if (value != null) response.header(name, value);
                    }
                    for (String policy : received.responseHeaders().getAll("Content-Security-Policy")) {
                        response.addHeader("Content-Security-Policy", policy);
                    }
                    String type = received.responseHeaders().get(HttpHeaderNames.CONTENT_TYPE);
                    boolean stream = type != null && type.startsWith("text/event-stream");
                    // The flush predicate is true for every buffer only for event streams, so
                    // server-sent events reach the browser as they arrive instead of being
                    // batched.
                    return response.send(content.retain(), ignored -> stream);
                }).then()
                .onErrorResume(failure -> response.hasSentHeaders()
                        ? Mono.error(failure)
                        : response.status(502).header(HttpHeaderNames.CACHE_CONTROL, "no-store").send());
    }

    /** Bounds both reading the request body and dispatching the command. */
    private static final Duration MANAGEMENT_READ_TIMEOUT = Duration.ofSeconds(10);

    /** Accepts only POSTed JSON without browser origin headers and dispatches it to management. */
    private Publisher<Void> manage(HttpServerRequest request, HttpServerResponse response) {
        // Set before any check, so every management response, errors included, carries no-store
        // and nosniff.
        response.header(HttpHeaderNames.CACHE_CONTROL, "no-store")
                .header("X-Content-Type-Options", "nosniff");
        if (!HttpMethod.POST.equals(request.method())) {
            return response.status(405).header(HttpHeaderNames.ALLOW, "POST").send();
        }
        // Either header marks a request made by a browser, and such requests are refused here;
        // management is for clients that send neither.
        if (request.requestHeaders().contains(HttpHeaderNames.ORIGIN)
                || request.requestHeaders().contains("Sec-Fetch-Site")) {
            return response.status(403).send();
        }
        String type = request.requestHeaders().get(HttpHeaderNames.CONTENT_TYPE);
        // Parameters are ignored, so "application/json; charset=utf-8" passes and "text/plain"
        // gets 415.
        if (type == null
                || !type.split(";", 2)[0].strip().equalsIgnoreCase("application/json")) {
            return response.status(415).send();
        }
        // The size check runs before each chunk is copied, so buffering stops as soon as
        // MESSAGE_LIMIT would be exceeded, which gives 413. An empty body still yields the empty
        // seed stream and reaches read.
        return request.receive().reduce(new ByteArrayOutputStream(), (body, chunk) -> {
            if (body.size() + chunk.readableBytes() > ManagementProtocol.MESSAGE_LIMIT) throw new BodyTooLarge();
            byte[] bytes = new byte[chunk.readableBytes()];
            chunk.readBytes(bytes);
            body.writeBytes(bytes);
            return body;
        }).timeout(MANAGEMENT_READ_TIMEOUT)
                .flatMap(body -> Mono.fromCallable(() -> {
            // A call that finds all 16 permits taken fails at once with 503 instead of waiting.
            // The blocking parse and dispatch run on boundedElastic, off the network threads, and
            // the permit is released only after it was acquired.
            if (!managementCapacity.tryAcquire()) throw new ManagementBusy();
            try {
                ManagementProtocol.Request command = ManagementProtocol.read(body.toByteArray());
                return ManagementProtocol.write(management.dispatch(command));
            } finally {
                managementCapacity.release();
            }
        }).subscribeOn(Schedulers.boundedElastic())).timeout(MANAGEMENT_READ_TIMEOUT)
                .flatMap(body -> response.header(HttpHeaderNames.CONTENT_TYPE, "application/json")
                        .header(HttpHeaderNames.CONTENT_LENGTH, Integer.toString(body.length))
                        .sendByteArray(Mono.just(body)).then())
                .onErrorResume(BodyTooLarge.class, failure -> response.status(413).send().then())
                .onErrorResume(ManagementBusy.class, failure -> response.status(503).send().then())
                .onErrorResume(TimeoutException.class, failure -> response.status(504).send().then())
                .onErrorResume(failure -> {
                    // Unreadable or invalid commands, from read or dispatch, give 400; any other
                    // failure is logged with its cause and gives 500.
                    if (failure instanceof JsonParseException
                            || failure instanceof IllegalArgumentException
                            || failure instanceof IOException) {
                        LOG.debug("Reject Appliance management request [reason=invalid-message]");
                        return response.status(400).send().then();
                    }
                    LOG.error("Handle Appliance management request fails [outcome=unavailable]", failure);
                    return response.status(500).send().then();
                });
    }

    private static final class BodyTooLarge extends RuntimeException {}

    /** Thrown when every management slot is in use. */
    private static final class ManagementBusy extends RuntimeException {}

    /** The Mini account header is allowed only on the listed reads and the calendar alert
     *  acknowledgement POST. */
    private static boolean admitsMiniHeader(HttpMethod method, String path) {
        // GET "/api/session" and POST "/components/neo-calendar-alerts/received" are admitted;
        // PUT, PATCH and DELETE never are.
        return HttpMethod.GET.equals(method) || HttpMethod.HEAD.equals(method)
                ? (MINI_ACCOUNT_PATH.equals(path) || MINI_ACCOUNT_SOCKET.equals(path)
                        || MINI_ACCOUNT_READS.contains(path))
                : HttpMethod.POST.equals(method)
                        && "/components/neo-calendar-alerts/received".equals(path);
    }

    /**
     * The X-Nilo-Appliance-Session value "expired" separates this 401 from the logoff 401, which
     * has no such header.
     */
    private static Mono<Void> sessionExpired(HttpServerResponse response) {
        return response.status(401).header(HttpHeaderNames.CACHE_CONTROL, "no-store")
                .header("X-Nilo-Appliance-Session", "expired").send().then();
    }

    /** Maps a cloud redirect to a local path, or null when it leaves the cloud origin. */
    private String localRedirect(URI target, String location) {
        try {
            // A relative Location is resolved against the forwarded target, so
            // "/public/signin?x=1" stays on the origin's host.
            URI redirect = target.resolve(location);
            // Scheme and host are compared case-insensitively and ports by their effective value;
            // user info is refused, and the path must pass the same raw checks as incoming
            // requests. Query and fragment are kept as received.
            if (!origin.getScheme().equalsIgnoreCase(redirect.getScheme())
                    || !origin.getHost().equalsIgnoreCase(redirect.getHost())
                    || redirect.getRawUserInfo() != null || effectivePort(origin) != effectivePort(redirect)
                    || redirect.getRawPath() == null || !redirect.getRawPath().startsWith("/")
                    || redirect.getRawPath().startsWith("//")
                    || UNSAFE_PATH.matcher(redirect.getRawPath()).find()) {
                return null;
            }
            return redirect.getRawPath()
                    + (redirect.getRawQuery() == null ? "" : "?" + redirect.getRawQuery())
                    + (redirect.getRawFragment() == null ? "" : "#" + redirect.getRawFragment());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    int port() {
        // The volatile field is read once, so the null check and the port come from the same
        // server.
        DisposableServer current = server;
        return current == null || current.isDisposed() ? -1 : current.port();
    }

    /** Whether the listener is bound. */
    boolean active() {
        DisposableServer current = server;
        return current != null && !current.isDisposed();
    }

    @Override
    public synchronized void close() {
        // Sessions are cleared even when the listener was never bound. Setting server to null lets
        // a later start bind again, and the group close then waits for connections still open.
        sessions.clear();
        if (server == null) return;
        server.disposeNow();
        server = null;
        connections.close().awaitUninterruptibly();
    }
}
