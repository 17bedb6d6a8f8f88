/*
 * Builds a point-in-time snapshot of the host: OS name, version and architecture, hostname,
 * processor count, uptime, CPU load, memory, space on the volume that holds the state directory,
 * mounted filesystems, and an optional DNS report. sample takes one timestamp and calls helpers
 * that each turn an unreadable source into null, or a Disk of nulls, and log it at debug level
 * instead of throwing. capacity is shared by every numeric reading and turns negative values into
 * null. Only InterruptedException from the external command waits leaves sample on purpose.
 */
package neo.appliance;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceHostHealth {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceHostHealth.class);
    /**
     * Captures the digits after "sec =" in the kern.boottime text, so "{ sec = 1000, usec = 5 }"
     * yields 1000 as epoch seconds of the boot.
     */
    private static final Pattern BOOT_SECONDS = Pattern.compile("\\bsec\\s*=\\s*(\\d+)");

    private final Path stateDirectory;
    /**
     * This com.sun variant exposes CPU load and memory sizes; sample checks for null and reports
     * CPU and memory as null in that case.
     */
    private final OperatingSystemMXBean system =
            ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

    ApplianceHostHealth(Path stateDirectory) {
        this.stateDirectory = stateDirectory;
    }

    /**
     * The single Instant taken first serves as sampledAt, as the end point of the macOS uptime,
     * and as the limit for the DNS report's time, so all three agree.
     */
    Snapshot sample(ApplianceDns.Report dns) throws InterruptedException {
        Instant now = Instant.now();
        String operatingSystem = System.getProperty("os.name");
        String hostname = command("/bin/hostname");
        Disk disk = disk();
        // The bean reports a negative value when no reading is available; that value and the -1
        // used for a missing bean both fail the 0..1 check below and become null.
        double cpu = system == null ? -1 : system.getCpuLoad();
        Long memoryTotal = system == null ? null : capacity(system.getTotalMemorySize());
        Long memoryAvailable = system == null ? null : capacity(system.getFreeMemorySize());
        // Drop a DNS report stamped later than this snapshot.
        if (dns != null && Instant.parse(dns.observedAt()).isAfter(now)) {
            dns = null;
        }
        return new Snapshot(now.toString(), hostname, operatingSystem,
                System.getProperty("os.version"), System.getProperty("os.arch"),
                Runtime.getRuntime().availableProcessors(),
                uptime(operatingSystem, now),
                cpu >= 0 && cpu <= 1 ? cpu : null, memoryTotal, memoryAvailable, disk.total(),
                disk.available(), ApplianceMountedFilesystems.sample(operatingSystem), dns);
    }

    /**
     * Linux reads uptime directly, macOS derives it from the boot time, and any other OS gets
     * null.
     */
    private Long uptime(String operatingSystem, Instant now) throws InterruptedException {
        try {
            if (operatingSystem.equals("Linux")) {
                String first = Files.readString(Path.of("/proc/uptime")).split("\\s+", 2)[0];
                // The cast truncates the fraction, so "12345.67 890.12" yields 12345.
                return capacity((long) Double.parseDouble(first));
            }
            if (!operatingSystem.equals("Mac OS X")) return null;
            String boot = command("/usr/sbin/sysctl", "-n", "kern.boottime");
            if (boot == null) return null;
            Matcher seconds = BOOT_SECONDS.matcher(boot);
            if (!seconds.find()) return null;
            // If the parsed boot time lies after now, the duration is negative and capacity
            // returns null.
            return capacity(Duration.between(Instant.ofEpochSecond(
                    Long.parseLong(seconds.group(1))), now).getSeconds());
        } catch (IOException | IllegalArgumentException unavailable) {
            LOG.debug("Sample Appliance host uptime [os={}, outcome=unavailable]", operatingSystem, unavailable);
            return null;
        }
    }

    /**
     * Measures the filesystem that holds stateDirectory; usable space is what this JVM may write,
     * which can be less than the free space.
     */
    private Disk disk() {
        try {
            FileStore volume = Files.getFileStore(stateDirectory);
            return new Disk(capacity(volume.getTotalSpace()), capacity(volume.getUsableSpace()));
        } catch (IOException unavailable) {
            LOG.debug("Sample Appliance state volume [path={}, outcome=unavailable]", stateDirectory, unavailable);
            return new Disk(null, null);
        }
    }

    /**
     * Runs the program directly, without a shell, with stderr discarded. It returns the stripped
     * stdout only if the process exits 0 within one second and the text is non-blank and at most
     * 255 characters; otherwise it returns null.
     */
    private String command(String... arguments) throws InterruptedException {
        try {
            Process process = new ProcessBuilder(arguments)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (InputStream output = process.getInputStream()) {
                if (process.waitFor(1, TimeUnit.SECONDS) && process.exitValue() == 0) {
                    // At most 1024 bytes are read; the 255-character limit applies after
                    // stripping.
                    String value = new String(output.readNBytes(1024), StandardCharsets.UTF_8).strip();
                    if (!value.isBlank() && value.length() <= 255) return value;
                }
                LOG.debug("Sample Appliance host command [command={}, outcome=unavailable]", arguments[0]);
                return null;
            } finally {
                // A command still running after the one-second wait is killed here, so a hung
                // command leaves no child process behind.
                if (process.isAlive()) process.destroyForcibly();
            }
        } catch (IOException unavailable) {
            LOG.debug("Sample Appliance host command [command={}, outcome=unavailable]", arguments[0], unavailable);
            return null;
        }
    }

    /**
     * Zero is kept; only negative readings become null, shown as unknown instead of a bogus size.
     */
    private static Long capacity(long value) {
        return value < 0 ? null : value;
    }

    private record Disk(Long total, Long available) {}

    /**
     * Boxed fields are null when their source was unavailable; sampledAt is the Instant's ISO-8601
     * text.
     */
    record Snapshot(String sampledAt, String hostname, String osName, String osVersion,
            String architecture, int processors, Long uptimeSeconds, Double cpuUsage,
            Long memoryTotalBytes, Long memoryAvailableBytes, Long diskTotalBytes,
            Long diskAvailableBytes,
            List<ApplianceMountedFilesystems.Mount> mountedFilesystems,
            ApplianceDns.Report dns) {}
}
