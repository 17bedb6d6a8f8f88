package neo.appliance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceMountedFilesystems {
    private static final Logger LOG = LoggerFactory.getLogger(
        ApplianceMountedFilesystems.class);
    private static final int MAX_OUTPUT_BYTES = 1024 * 1024;
    private static final int MAX_MOUNTS = 4096;
    private static final int MAX_PATH_LENGTH = 4096;
    private static final Pattern LOCAL_SOURCE =
        Pattern.compile("(?:/dev/[A-Za-z0-9._+/-]+|[A-Za-z0-9._+-]+)");

    record Mount(
        String mountPoint,
        Long totalBytes,
        Long availableBytes,
        String filesystem,
        Long usedBytes,
        Integer usedPercent
    ) {}

    private record LinuxMount(String path, String device, String root) {
        private static LinuxMount from(JsonObject object) {
            return new LinuxMount(
                ApplianceMountedFilesystems.path(object.get("target")),
                object.get("maj:min").getAsString(),
                object.get("fsroot").getAsString());
        }
    }

    static List<Mount> sample(String systemName) throws InterruptedException {
        try {
            return switch (systemName) {
                case "Linux" -> linux(read("/usr/bin/findmnt", "--task", "1", "--list",
                    "--json", "--output", "TARGET,MAJ:MIN,FSROOT,SOURCE,FSTYPE"), linuxCapacity());
                case "Mac OS X" -> mac(read("/bin/df", "--libxo", "json", "-ak"));
                default -> List.of();
            };
        } catch (IOException | ExecutionException
            | TimeoutException | RuntimeException unavailable) {
            LOG.debug("Sample Appliance mounted filesystems [os={}, outcome=unavailable]",
                systemName, unavailable);
            return List.of();
        }
    }

    private static String linuxCapacity() throws InterruptedException {
        try {
            return read("/usr/bin/findmnt", "--kernel", "--uniq", "--list",
                "--json", "--bytes", "--output",
                "TARGET,MAJ:MIN,FSROOT,SIZE,USED,AVAIL,USE%");
        } catch (IOException | ExecutionException
            | TimeoutException unavailable) {
            LOG.debug("Sample Appliance filesystem capacity [os=Linux, outcome=unavailable]",
                unavailable);
            return null;
        }
    }

    private static String read(String... command) throws IOException,
        InterruptedException, ExecutionException,
        TimeoutException {
        var builder = new ProcessBuilder(command)
            .redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("LC_ALL", "C");
        var process = builder.start();
        var output = new FutureTask<String>(() -> {
            try (var stream = process.getInputStream()) {
                var bytes = stream.readNBytes(MAX_OUTPUT_BYTES + 1);
                if (bytes.length > MAX_OUTPUT_BYTES) {
                    throw new IOException("Mount inventory output exceeds limit");
                }
                if (process.waitFor() != 0) {
                    throw new IOException("Mount inventory command failed");
                }
                return new String(bytes, StandardCharsets.UTF_8);
            }
        });
        Thread.ofVirtual().name("appliance-mount-output").start(output);
        try {
            return output.get(3, TimeUnit.SECONDS);
        } finally {
            if (process.isAlive()) process.destroyForcibly();
            output.cancel(true);
        }
    }

    static List<Mount> linux(String hostInventory, String serviceInventory) {
        var root = JsonParser.parseString(hostInventory).getAsJsonObject();
        var input = root.getAsJsonArray("filesystems");
        var service = serviceInventory == null
            ? new JsonArray()
            : JsonParser.parseString(serviceInventory).getAsJsonObject()
                .getAsJsonArray("filesystems");
        checkCount(input);
        checkCount(service);
        var deduplicated = new HashMap<LinuxMount, Mount>();
        for (var element : service) {
            var object = element.getAsJsonObject();
            var key = LinuxMount.from(object);
            deduplicated.put(key, capacity(
                key.path(), null,
                object.get("size"),
                object.get("used"),
                object.get("avail"),
                object.get("use%"),
                1L));
        }
        var output = new ArrayList<Mount>(input.size());
        for (var element : input) {
            var object = element.getAsJsonObject();
            var key = LinuxMount.from(object);
            var capacity = deduplicated.getOrDefault(key,
                new Mount(key.path(), null, null, null, null, null));
            var filesystem = localSource(object.get("source"));
            if (filesystem == null) filesystem = localSource(object.get("fstype"));
            output.add(new Mount(key.path(), capacity.totalBytes(), capacity.availableBytes(),
                filesystem, capacity.usedBytes(), capacity.usedPercent()));
        }
        return List.copyOf(output);
    }

    static List<Mount> mac(String raw) {
        var root = JsonParser.parseString(raw).getAsJsonObject();
        var input = root.getAsJsonObject("storage-system-information")
            .getAsJsonArray("filesystem");
        checkCount(input);
        var output = new ArrayList<Mount>(input.size());
        for (var element : input) {
            var object = element.getAsJsonObject();
            output.add(capacity(
                path(object.get("mounted-on")),
                localSource(object.get("name")),
                object.get("total-blocks"),
                object.get("used-blocks"),
                object.get("available-blocks"),
                object.get("used-percent"),
                1024L));
        }
        return List.copyOf(output);
    }

    private static void checkCount(JsonArray input) {
        if (input.size() > MAX_MOUNTS) {
            throw new IllegalArgumentException("Mount inventory exceeds limit");
        }
    }

    private static String path(JsonElement element) {
        var value = element.getAsString();
        if (!value.startsWith("/") || value.length() > MAX_PATH_LENGTH
            || value.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("Invalid mount path");
        }
        return value;
    }

    private static String localSource(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        var value = element.getAsString();
        return value.length() <= 255 && LOCAL_SOURCE.matcher(value).matches()
            ? value : null;
    }

    private static Mount capacity(
        String path,
        String filesystem,
        JsonElement totalBlocks,
        JsonElement usedBlocks,
        JsonElement availableBlocks,
        JsonElement usedPercent,
        long unitBytes
    ) {
        var total = bytes(totalBlocks, unitBytes);
        var available = bytes(availableBlocks, unitBytes);
        if (total != null && available != null && available > total) available = null;
        var used = bytes(usedBlocks, unitBytes);
        if (total != null && used != null && used > total) used = null;
        return new Mount(path, total, available, filesystem, used, percent(usedPercent));
    }

    private static Integer percent(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        var value = element.getAsString().strip();
        if (value.endsWith("%")) value = value.substring(0, value.length() - 1);
        try {
            var parsed = Integer.parseInt(value);
            return parsed >= 0 ? parsed : null;
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    private static Long bytes(JsonElement element, long unitBytes) {
        if (element == null || element.isJsonNull()) return null;
        try {
            return Math.multiplyExact(Math.max(0, Long.parseLong(element.getAsString())), unitBytes);
        } catch (NumberFormatException | ArithmeticException invalid) {
            return null;
        }
    }
}
