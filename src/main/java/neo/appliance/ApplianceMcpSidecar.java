/*
 * Names one MCP sidecar by id and endpoint, and opens synchronous MCP clients to it over
 * streamable HTTP. connect builds a transport in which each outgoing request first runs an
 * admission callback supplied by the caller, must target exactly the configured endpoint, and may
 * carry an Authorization header; it then initializes the client. discover opens a short-lived
 * client and reads the tools, prompts, resources and resource templates the server advertises. The
 * paging goes through readPages, which bounds both the page count and the item count.
 */
package neo.appliance;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

record ApplianceMcpSidecar(String id, URI endpoint) {
    /**
     * Pagination caps: at most 32 page requests and 16384 items per list.
     */
    private static final int MAX_PAGES = 32;
    private static final int MAX_ITEMS = 16_384;
    /**
     * Serves as the connect and initialization timeout for every client, and as the request
     * timeout during discovery.
     */
    private static final Duration DISCOVERY_TIMEOUT = Duration.ofSeconds(4);
    McpSyncClient connect(Duration timeout) { return connect(timeout, null); }
    McpSyncClient connect(Duration timeout, String authorization) { return connect(timeout, authorization, () -> {}); }
    /**
     * The transport's base is scheme plus raw authority and its endpoint is the raw path.
     * Redirects are disabled and no connection opens before initialize.
     */
    McpSyncClient connect(Duration timeout, String authorization, Runnable admission) {
        HttpClientStreamableHttpTransport transport = HttpClientStreamableHttpTransport
                .builder(endpoint.getScheme()+"://"+endpoint.getRawAuthority())
                .endpoint(endpoint.getRawPath()).connectTimeout(DISCOVERY_TIMEOUT)
                .customizeClient(builder -> builder.followRedirects(HttpClient.Redirect.NEVER))
                // Refuse any request that is not aimed at the configured endpoint.
                .httpRequestCustomizer((builder,_,uri,_,_) -> { admission.run(); if (!endpoint.equals(uri)) throw new IllegalArgumentException("MCP destination changed"); if (authorization != null) builder.header("Authorization", authorization); })
                .openConnectionOnStartup(false).resumableStreams(false).build();
        McpSyncClient client = McpClient.sync(transport).initializationTimeout(DISCOVERY_TIMEOUT)
                .requestTimeout(timeout).enableCallToolSchemaCaching(false).build();
        // A client whose handshake fails is closed before the failure is rethrown; on success the
        // caller owns the client and must close it.
        try { client.initialize(); return client; } catch (RuntimeException failure) { client.close(); throw failure; }
    }
    Catalog discover() { return discover(null); }
    Catalog discover(String authorization) { return discover(authorization, () -> {}); }
    Catalog discover(String authorization, Runnable admission) {
        // try-with-resources closes the discovery client whether listing succeeds or throws.
        try (McpSyncClient client = connect(DISCOVERY_TIMEOUT, authorization, admission)) {
            McpSchema.ServerCapabilities capabilities = client.getServerCapabilities();
            // Each list is fetched only when the server declares that capability; otherwise it is
            // empty.
            var tools = capabilities.tools() == null ? List.<McpSchema.Tool>of() : readPages(cursor -> { var page = client.listTools(cursor); return new Page<>(page.tools(), page.nextCursor()); });
            var prompts = capabilities.prompts() == null ? List.<McpSchema.Prompt>of() : readPages(cursor -> { var page = client.listPrompts(cursor); return new Page<>(page.prompts(), page.nextCursor()); });
            var resources = capabilities.resources() == null ? List.<McpSchema.Resource>of() : readPages(cursor -> { var page = client.listResources(cursor); return new Page<>(page.resources(), page.nextCursor()); });
            // Resource templates depend on the resources capability flag, since there is no
            // separate one.
            var templates = capabilities.resources() == null ? List.<McpSchema.ResourceTemplate>of() : readPages(cursor -> { var page = client.listResourceTemplates(cursor); return new Page<>(page.resourceTemplates(), page.nextCursor()); });
            return new Catalog(tools, prompts, resources, templates);
        }
    }
    /**
     * Returns an immutable list once the server gives no next cursor. It throws
     * IllegalStateException when a page would push the total past MAX_ITEMS, when a cursor
     * repeats, or when 32 pages pass without an end. Example: with 16000 items read, a 500-item
     * page exceeds the 384 left and fails.
     */
    private static <T> List<T> readPages(Function<String, Page<T>> fetch) {
        List<T> all = new ArrayList<>(); Set<String> seen = new HashSet<>();
        String cursor = null;
        for (int pageNumber = 0; pageNumber < MAX_PAGES; pageNumber++) {
            Page<T> page = fetch.apply(cursor);
            if (page.items().size() > MAX_ITEMS - all.size()) break;
            all.addAll(page.items()); cursor = page.next();
            if (cursor == null) return List.copyOf(all);
            // A malformed sidecar must not consume unbounded time or admit an unbounded catalog.
            if (!seen.add(cursor)) break;
        }
        throw new IllegalStateException("Sidecar catalog pagination exceeded its limit");
    }
    private record Page<T>(List<T> items, String next) {}
    record Catalog(List<McpSchema.Tool> tools, List<McpSchema.Prompt> prompts,
                   List<McpSchema.Resource> resources,
                   List<McpSchema.ResourceTemplate> templates) {}
}
