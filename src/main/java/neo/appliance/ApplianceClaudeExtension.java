/*
 * Builds and caches a zip bundle holding a manifest JSON, the packaged bridge script, its license
 * text when present, and the site logo as an icon. The cache key is the site manifest revision
 * plus the URL, so the bundle is rebuilt only when one of them changes. bundle is synchronized so
 * the key and the cached bytes are always read and written together.
 */
package neo.appliance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.core.io.ClassPathResource;

/// Builds the Claude Desktop extension bundle that points at the organization's MCP endpoint.
final class ApplianceClaudeExtension {
    static final String PATH = "/downloads/claude-extension.mcpb";

    private final byte[] bridge;
    private final byte[] licenses;
    private final String installationKey;
    /**
     * revision holds the cache key that the bytes in cached were built for.
     */
    private String revision;
    private byte[] cached;

    ApplianceClaudeExtension(String installationKey) throws IOException {
        this(installationKey, packaged("mcp/bridge.mjs"), packaged("mcp/bridge.mjs.LEGAL.txt"));
    }

    ApplianceClaudeExtension(String installationKey, byte[] bridge, byte[] licenses) {
        // A key shorter than 16 characters makes substring throw here.
        this.installationKey = installationKey.substring(0, 16);
        this.bridge = bridge;
        this.licenses = licenses;
    }

    private static byte[] packaged(String path) throws IOException {
        // A missing classpath resource fails with an IOException.
        return new ClassPathResource(path).getContentAsByteArray();
    }

    /**
     * A missing or empty bridge script makes the bundle unavailable.
     */
    boolean packaged() { return bridge != null && bridge.length > 0; }

    boolean available(String url) {
        return packaged() && url != null && !url.isBlank();
    }

    synchronized byte[] bundle(ApplianceSiteContent.Snapshot site, String url) throws IOException {
        var manifest = site.manifest();
        // For example, revision 7 and URL U give the key "7\nU".
        var next = manifest.revision() + "\n" + url;
        if (next.equals(revision)) return cached;
        var logo = manifest.logo();
        // A PNG logo becomes icon.png and any other content type becomes icon.jpg. With no logo
        // there is no icon entry.
        var icon = logo == null ? null : "image/png".equals(logo.contentType()) ? "icon.png" : "icon.jpg";
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("manifest_version", "0.3");
        metadata.put("name", "appliance-mcp-" + installationKey);
        metadata.put("display_name", manifest.organizationName());
        metadata.put("version", "0.1.2");
        metadata.put("description", "Connect Claude to the organization's MCP services.");
        metadata.put("author", Map.of("name", manifest.organizationName()));
        if (icon != null) metadata.put("icon", icon);
        // The title and description of the URL setting always come from the English message
        // bundle.
        var messages = ResourceBundle.getBundle("website.messages", Locale.ENGLISH);
        // The current URL becomes the default for mcp_url, which the server arguments below refer
        // to.
        metadata.put("user_config", Map.of("mcp_url", Map.of(
                "type", "string", "title", messages.getString("mcp.url.title"),
                "description", messages.getString("mcp.url.description"),
                "required", true, "default", url)));
        metadata.put("server", Map.of(
                "type", "node", "entry_point", "bridge.mjs",
                "mcp_config", Map.of("command", "node", "args", List.of(
                        "${__dirname}/bridge.mjs", "${user_config.mcp_url}"))));
        metadata.put("tools_generated", true);
        metadata.put("prompts_generated", true);
        metadata.put("compatibility", Map.of("runtimes", Map.of("node", ">=22")));

        var bytes = new ByteArrayOutputStream();
        // Closing the zip writes its central directory, so the bytes are read only after this
        // block.
        try (var zip = new ZipOutputStream(bytes)) {
            entry(zip, "manifest.json", ManagementProtocol.JSON.toJson(metadata).getBytes(StandardCharsets.UTF_8));
            entry(zip, "bridge.mjs", bridge);
            if (licenses != null) entry(zip, "bridge.mjs.LEGAL.txt", licenses);
            if (icon != null) entry(zip, icon, site.logo());
        }
        // The cache is updated only after the zip is complete, so a failure keeps the previous
        // bundle.
        cached = bytes.toByteArray();
        revision = next;
        return cached;
    }

    private static void entry(ZipOutputStream zip, String path, byte[] bytes) throws IOException {
        var entry = new ZipEntry(path);
        // A fixed timestamp means the same inputs always produce the same bundle bytes.
        entry.setTimeLocal(LocalDateTime.of(2000, 1, 1, 0, 0));
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }
}
