/*
 * Runs the appliance information web server on Reactor Netty and decides each response from the
 * latest site snapshot and service policy. refreshListener binds or disposes the listener after
 * the policy, gateway settings or content change. serve routes each request: gateway paths go to
 * the MCP gateway, the extension path to a generated bundle, and other paths to the HTML page or
 * to in-memory assets. Configuration methods and close are synchronized, while the volatile fields
 * let request threads read the latest policy and server without locking.
 */
package neo.appliance;

import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.util.concurrent.ImmediateEventExecutor;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.ChannelBindException;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

final class ApplianceWebsite implements AutoCloseable {

  private static final Logger LOG = LoggerFactory.getLogger(ApplianceWebsite.class);
  private static final String CONTENT_POLICY = "default-src 'none'; style-src 'self'; "
      + "font-src 'self'; img-src 'self'; frame-ancestors 'none'";
  private static final String SYMBOL_PATH = "/service-symbols/";
  /**
   * Fallback glyphs for service cards without an uploaded symbol, chosen by each card's
   * defaultSymbol index; the list has twelve entries.
   */
  private static final List<String> DEFAULT_SYMBOLS = List.of("\u25CF", "\u25A0", "\u25B2",
      "\u25C6", "\u271A", "\u2726", "\u2B1F", "\u2B22", "\u25CE", "\u25D0", "\u25C8", "\u273F");

  private final Map<String, Asset> assets;
  private final String template;
  private final ApplianceSiteContent site;
  private final int listenPort;
  private final String listenHost;
  private final ApplianceMcpGateway mcp;
  private final ApplianceClaudeExtension extension;
  /**
   * Every accepted connection joins this group, so close can shut open keep-alive connections
   * along with the listener.
   */
  private final DefaultChannelGroup connections =
      new DefaultChannelGroup(ImmediateEventExecutor.INSTANCE);
  private volatile Optional<DisposableServer> server = Optional.empty();
  private volatile ApplianceServicePolicy policy = ApplianceServicePolicy.DEFAULT;

  ApplianceWebsite(int port, ApplianceSiteContent site) throws IOException {
    this("0.0.0.0", port, site);
  }

  ApplianceWebsite(String host, int port, ApplianceSiteContent site) throws IOException {
    this(host, port, site, null, null);
  }

  ApplianceWebsite(String host, int port, ApplianceSiteContent site,
      ApplianceMcpGateway mcp, ApplianceClaudeExtension extension) throws IOException {
    this.site = site;
    listenHost = host;
    listenPort = port;
    this.mcp = mcp;
    this.extension = extension;
    template = new ClassPathResource("website/index.html")
        .getContentAsString(StandardCharsets.UTF_8);
    // The CSS files are read once here and held as byte arrays. The HTML page, the logo and the
    // symbols are built per request from the current snapshot instead.
    assets = Map.of(
        "/appliance.css", load("appliance.css", "text/css; charset=utf-8"),
        "/design/tokens.css", load("design/tokens.css", "text/css; charset=utf-8"),
        "/design/themes.css", load("design/themes.css", "text/css; charset=utf-8"));
    // The constructor already applies the default policy, so the port may be bound before
    // configure is first called.
    refreshListener();
  }

  synchronized void configure(ApplianceServicePolicy policy) {
    this.policy = policy;
    refreshListener();
  }

  synchronized void configureMcp(ApplianceMcpGateway.Settings settings) {
    mcp.configure(settings);
    refreshListener();
  }

  synchronized void refreshListener() {
    ApplianceServicePolicy visible = policy;
    // The listener is disposed only when neither the page nor the gateway has anything to offer. A
    // listener that is already running is kept as it is rather than rebound.
    if (!showsPage(site.current(), visible) && !gatewayEnabled(visible)) {
      close();
    } else if (!active()) {
      server = listen(listenPort);
    }
  }

  /**
   * A port conflict is logged and leaves the website inactive instead of failing startup. Other
   * binding errors propagate to the caller.
   */
  private Optional<DisposableServer> listen(int port) {
    try {
      DisposableServer listener = HttpServer.create()
          .host(listenHost)
          .port(port)
          .channelGroup(connections)
          .idleTimeout(Duration.ofSeconds(15))
          .handle(this::serve)
          .bindNow();
      // This logs the port actually bound, which differs from the requested one when port 0 asks
      // for any free port.
      LOG.info("Start Appliance information website [port={}]", listener.port());
      return Optional.of(listener);
    } catch (ChannelBindException conflict) {
      LOG.warn("Appliance information website unavailable [port={}, reason={}]",
          port,
          conflict.getMessage());
      return Optional.empty();
    }
  }

  /**
   * Policy and snapshot are read once, so one request sees a consistent pair. The order of checks
   * matters. Gateway paths reach the gateway only while it is enabled; otherwise they fall through
   * to the page rules and end in 404. The extension path is checked before the page, so it can be
   * served even when the website service is off.
   */
  private Publisher<Void> serve(HttpServerRequest request, HttpServerResponse response) {
    ApplianceSiteContent.Snapshot snapshot = site.current();
    ApplianceServicePolicy visible = policy;
    if (Set.of("/mcp", ApplianceMcpAuthorization.METADATA_PATH,
        "/.well-known/oauth-protected-resource").contains(request.uri())
        && gatewayEnabled(visible)) {
      return mcp.serve(request, response, this::gatewayActive);
    }
    if (ApplianceClaudeExtension.PATH.equals(request.uri())) {
      if (!extensionAvailable(snapshot, visible)) {
        return response.status(404).send();
      }
      return serveExtension(request, response, snapshot);
    }
    if (!showsPage(snapshot, visible)) {
      return response.status(404).send();
    }
    Asset asset = asset(request.uri(), snapshot, visible);
    if (asset == null) {
      return response.status(404).send();
    }
    // The method check comes after the asset lookup. Unknown paths therefore answer 404 for any
    // method, and only known paths answer 405 to methods other than GET and HEAD.
    boolean head = HttpMethod.HEAD.equals(request.method());
    if (!head && !HttpMethod.GET.equals(request.method())) {
      return response.status(405).header(HttpHeaderNames.ALLOW, "GET, HEAD").send();
    }
    response.header(HttpHeaderNames.CONTENT_TYPE, asset.contentType())
        .header(HttpHeaderNames.CONTENT_LENGTH, Integer.toString(asset.body().length))
        .header("Content-Security-Policy", CONTENT_POLICY)
        .header("X-Content-Type-Options", "nosniff");
    // The page, logo and symbols depend on changing tenant content, so they are not cached; the
    // static CSS may be.
    if (request.uri().equals("/") || request.uri().startsWith("/tenant-logo/")
        || request.uri().startsWith(SYMBOL_PATH)) {
      response.header(HttpHeaderNames.CACHE_CONTROL, "no-store");
    }
    // A HEAD response sends the same headers, including Content-Length, but no body.
    return head ? response.send() : response.sendByteArray(Mono.just(asset.body())).then();
  }

  /**
   * Tenant content is shown only while the website service is enabled. The logo URL embeds the
   * logo's sha256, so a new logo gets a new path, and an old logo path then falls through to a
   * 404. Without a manifest name, the title comes from the English message bundle.
   */
  private Asset asset(String path, ApplianceSiteContent.Snapshot snapshot,
      ApplianceServicePolicy visible) {
    ApplianceSiteContent.Manifest manifest = snapshot == null ? null : snapshot.manifest();
    ApplianceSiteContent.Logo logo = manifest == null
        || !visible.enabled(ApplianceServicePolicy.Service.WEBSITE) ? null : manifest.logo();
    String logoPath = logo == null ? null : "/tenant-logo/" + logo.sha256();
    if ("/".equals(path)) {
      String name = manifest == null || !visible.enabled(ApplianceServicePolicy.Service.WEBSITE)
          ? null : manifest.organizationName();
      String title = name == null
          ? ResourceBundle.getBundle("website.messages", Locale.ENGLISH)
              .getString("appliance.title") : name;
      String favicon = logo == null ? ""
          : "<link rel=\"icon\" href=\"" + logoPath + "\" type=\"" + logo.contentType() + "\">";
      String mark = logo == null ? ""
          : "<img class=\"tenant-mark\" src=\"" + logoPath + "\" alt=\"\">";
      // The template is expected to take six %s slots in this order: title, favicon link, tenant
      // mark, services, client downloads and extension section. Each optional slot receives an
      // empty string when it has nothing to show.
      String html = template.formatted(escape(title), favicon, mark,
          serviceDirectory(snapshot, visible),
          clientDownloads(snapshot, visible),
          extensionSection(snapshot, visible));
      return new Asset("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
    // When there is no logo, logoPath is null and equals is false, so no logo path can match.
    if (path.equals(logoPath)) {
      return new Asset(logo.contentType(), snapshot.logo());
    }
    // A symbol is served only for a card that has an uploaded symbol and whose id matches the path
    // exactly. Any other /service-symbols/ path returns null, which becomes a 404.
    if (path.startsWith(SYMBOL_PATH) && manifest != null
        && visible.enabled(ApplianceServicePolicy.Service.WEBSITE)) {
      return manifest.services().stream()
          .filter(card -> card.symbol() != null && path.equals(SYMBOL_PATH + card.id()))
          .map(card -> new Asset(card.symbol().contentType(), card.symbol().bytes()))
          .findFirst().orElse(null);
    }
    return assets.get(path);
  }

  /**
   * Returns an empty string, and so no section, when there is no snapshot, the website service is
   * off or the manifest lists no services. Each card links to its URL, with either an img pointing
   * at its uploaded symbol or a glyph from DEFAULT_SYMBOLS.
   */
  private static String serviceDirectory(ApplianceSiteContent.Snapshot snapshot,
      ApplianceServicePolicy visible) {
    if (snapshot == null || !visible.enabled(ApplianceServicePolicy.Service.WEBSITE)
        || snapshot.manifest().services().isEmpty()) {
      return "";
    }
    String cards = snapshot.manifest().services().stream().map(card -> {
      int symbol = card.defaultSymbol();
      String mark = card.symbol() == null
          ? "<span class=\"service-symbol\" aria-hidden=\"true\">"
              + DEFAULT_SYMBOLS.get(symbol) + "</span>"
          : "<img class=\"service-symbol\" alt=\"\" src=\"" + SYMBOL_PATH + card.id()
              + "\">";
      String description = card.description().isEmpty() ? ""
          : "<p>" + escape(card.description()) + "</p>";
      return "<a class=\"service-card\" href=\"" + escape(card.url()) + "\">" + mark
          + "<div><h3>" + escape(card.name()) + "</h3>" + description + "</div></a>";
    }).collect(Collectors.joining());
    ResourceBundle messages = ResourceBundle.getBundle("website.messages", Locale.ENGLISH);
    return "<section class=\"service-directory\" aria-labelledby=\"service-directory-title\">"
        + "<h2 id=\"service-directory-title\">" + escape(messages.getString("services.heading"))
        + "</h2><div class=\"service-cards\">" + cards + "</div></section>";
  }

  boolean supportsGateway() {
    return mcp != null;
  }

  boolean supportsExtension() {
    return supportsGateway() && extension != null && extension.packaged();
  }

  boolean gatewayActive() {
    return active() && gatewayEnabled(policy);
  }

  /**
   * A policy value of FALSE turns the gateway off. Null or TRUE leaves the decision to the
   * gateway's own enabled setting, and without a gateway the answer is always false.
   */
  private boolean gatewayEnabled(ApplianceServicePolicy visible) {
    return mcp != null && !Boolean.FALSE.equals(visible.mcpGateway()) && mcp.enabled();
  }

  static String extensionGatewayUrl(InetSocketAddress local) throws SocketException {
    InetAddress address = local.getAddress();
    if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) {
      // Fall back to the first site-local IPv4 address of an active physical interface
      address = null;
      List<NetworkInterface> interfaces = NetworkInterface.networkInterfaces()
          .sorted(Comparator.comparingInt(NetworkInterface::getIndex)).toList();
      for (NetworkInterface network : interfaces) {
        if (network.isUp() && !network.isLoopback() && !network.isVirtual()) {
          address = network.inetAddresses()
              .filter(candidate -> candidate instanceof Inet4Address
                  && candidate.isSiteLocalAddress())
              .findFirst().orElse(null);
          if (address != null) {
            break;
          }
        }
      }
    }
    return address == null ? null
        : "http://" + address.getHostAddress() + ":" + local.getPort() + "/mcp";
  }

  boolean pageAvailable() {
    return active() && showsPage(site.current(), policy);
  }

  /**
   * The page stays up while the website service is disabled if client installers are still
   * offered, so the downloads remain reachable.
   */
  private boolean showsPage(ApplianceSiteContent.Snapshot snapshot,
      ApplianceServicePolicy visible) {
    return visible.enabled(ApplianceServicePolicy.Service.WEBSITE)
        || !installers(snapshot, visible).isEmpty();
  }

  /**
   * No snapshot, or a disabled CLIENT service, yields an empty list, which hides both the
   * downloads section and, through showsPage, the page.
   */
  private static List<ApplianceSiteContent.ClientDownload> installers(
      ApplianceSiteContent.Snapshot snapshot, ApplianceServicePolicy visible) {
    return snapshot == null || !visible.enabled(ApplianceServicePolicy.Service.CLIENT)
        ? List.of() : snapshot.manifest().clientDownloads();
  }

  boolean extensionAvailable() {
    return extensionAvailable(site.current(), policy);
  }

  /**
   * Requires the extension service to be enabled, a snapshot and a packaged extension. It also
   * requires a live gateway listener, read through gatewayActive from the current policy field
   * rather than the passed-in one. The extension must also accept the organization name.
   */
  private boolean extensionAvailable(ApplianceSiteContent.Snapshot snapshot,
      ApplianceServicePolicy visible) {
    return visible.enabled(ApplianceServicePolicy.Service.CLAUDE_EXTENSION)
        && snapshot != null && extension != null && gatewayActive()
        && extension.available(snapshot.manifest().organizationName());
  }

  private String extensionSection(ApplianceSiteContent.Snapshot snapshot,
      ApplianceServicePolicy visible) {
    if (!extensionAvailable(snapshot, visible)) {
      return "";
    }
    ResourceBundle messages = ResourceBundle.getBundle("website.messages", Locale.ENGLISH);
    String label = MessageFormat.format(messages.getString("mcp.download"),
        snapshot.manifest().organizationName());
    return "<section class=\"appliance-downloads\"><h2>"
        + escape(messages.getString("mcp.heading")) + "</h2><p>"
        + escape(messages.getString("mcp.install")) + "</p><div class=\"appliance-download-cards\">"
        + "<a class=\"appliance-download-card\" href=\"" + ApplianceClaudeExtension.PATH + "\"><span>"
        + escape(label) + "</span><span aria-hidden=\"true\">↓</span></a></div></section>";
  }

  /**
   * Finding the gateway URL scans network interfaces, and building the bundle is done on the
   * bounded elastic scheduler, away from the Netty event loop. Without a reachable site-local
   * address the response is 503. HEAD gets the full headers and no body.
   */
  private Publisher<Void> serveExtension(HttpServerRequest request, HttpServerResponse response,
      ApplianceSiteContent.Snapshot snapshot) {
    boolean head = HttpMethod.HEAD.equals(request.method());
    if (!head && !HttpMethod.GET.equals(request.method())) {
      return response.status(405).header(HttpHeaderNames.ALLOW, "GET, HEAD").send();
    }
    return Mono.fromCallable(() -> {
      String url = extensionGatewayUrl(request.hostAddress());
      return url == null ? Optional.<byte[]>empty() : Optional.of(extension.bundle(snapshot, url));
    }).subscribeOn(Schedulers.boundedElastic())
        .flatMap(bundle -> {
      if (bundle.isEmpty()) {
        return response.status(503).send().then();
      }
      byte[] bytes = bundle.get();
      response.header(HttpHeaderNames.CONTENT_TYPE, "application/octet-stream")
          .header(HttpHeaderNames.CONTENT_DISPOSITION,
              "attachment; filename=claude-extension.mcpb")
          .header(HttpHeaderNames.CONTENT_LENGTH, Integer.toString(bytes.length))
          .header(HttpHeaderNames.CACHE_CONTROL, "no-store")
          .header("X-Content-Type-Options", "nosniff");
      return head ? response.send().then()
          : response.sendByteArray(Mono.just(bytes)).then();
    });
  }

  private static String clientDownloads(ApplianceSiteContent.Snapshot snapshot,
      ApplianceServicePolicy visible) {
    List<ApplianceSiteContent.ClientDownload> installers = installers(snapshot, visible);
    if (installers.isEmpty()) {
      return "";
    }
    String releases = installers.stream().map(download -> {
      // Any platform other than macos or windows is labelled Linux, and any architecture other
      // than arm64 is labelled x64.
      String platform = switch (download.platform()) {
        case "macos" -> "macOS";
        case "windows" -> "Windows";
        default -> "Linux";
      };
      String architecture = "arm64".equals(download.architecture()) ? "ARM64" : "x64";
      return "<li><a href=\"" + escape(download.url()) + "\">" + platform + " (" + architecture
          + ")</a> <span>" + escape(download.version()) + "</span></li>";
    }).collect(Collectors.joining());
    String heading = ResourceBundle.getBundle("website.messages", Locale.ENGLISH)
        .getString("downloads.client");
    return "<section class=\"appliance-downloads\"><h2>" + escape(heading)
        + "</h2><ul>" + releases + "</ul></section>";
  }

  /**
   * The ampersand is replaced first, so the entities added by the later replacements are not
   * escaped a second time. For example, a < b becomes a &lt; b.
   */
  private static String escape(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  private static Asset load(String name, String contentType) throws IOException {
    return new Asset(contentType,
        new ClassPathResource("website/" + name).getContentAsByteArray());
  }

  /**
   * Null when nothing was bound or the listener has been disposed, so active reflects the real
   * server state rather than just the field.
   */
  Integer port() {
    return server.filter(listener -> !listener.isDisposed())
        .map(DisposableServer::port).orElse(null);
  }

  boolean active() {
    return port() != null;
  }

  /**
   * This is synchronized, and refreshListener calls it while already holding the same lock, which
   * is allowed because the lock is reentrant. Disposing the listener stops new connections, and
   * closing the group ends connections that are still open. Repeated calls return early.
   */
  @Override
  public synchronized void close() {
    if (server.isEmpty()) {
      return;
    }
    server.get().disposeNow();
    server = Optional.empty();
    connections.close().awaitUninterruptibly();
  }

  private record Asset(String contentType, byte[] body) {
  }
}
