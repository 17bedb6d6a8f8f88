/*
 * Checks the host time zone, and reports the result only by logging; it does not stop startup for
 * a failed query or a non-UTC zone. check picks a command for the platform: timedatectl on Linux,
 * or readlink of /etc/localtime on macOS. It runs the command through the Commands function, which
 * is execute by default and can be replaced. It then parses and validates the output in timeZone
 * and tests it in utc. A failed query, bad exit code or invalid zone surfaces as an IOException,
 * which check turns into a warning.
 */
package neo.appliance;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneRules;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceSystemClock {

  private static final Logger LOG = LoggerFactory.getLogger(ApplianceSystemClock.class);

  static void check() {
    check(System.getProperty("os.name"), ApplianceSystemClock::execute);
  }

  /**
   * Unsupported systems get a warning with zone unknown and run no command. The switch yields null
   * to signal this, and the null check below returns early.
   */
  static void check(String os, Commands commands) {
    List<String> arguments = switch (os) {
      case "Linux" -> List.of("/usr/bin/timedatectl", "show", "--property=Timezone", "--value");
      case "Mac OS X" -> List.of("/usr/bin/readlink", "/etc/localtime");
      default -> {
        LOG.warn("Check Appliance system clock [os={}, zone=unknown, reason=unsupported, outcome=continue_startup]", os);
        yield null;
      }
    };
    if (arguments == null) {
      return;
    }
    // These defaults shape the final warning. A query that fails before a zone is known reports
    // zone unknown, and a successful query that finds another zone keeps reason non_utc.
    String zone = "unknown";
    String reason = "non_utc";
    try {
      zone = timeZone(os, commands.run(arguments));
      if (utc(zone)) {
        LOG.debug("Check Appliance system clock [os={}, zone={}, outcome=already_utc]", os, zone);
        return;
      }
    } catch (IOException exception) {
      reason = "unavailable";
      LOG.debug("Read Appliance host time zone fails [os={}]", os, exception);
    } catch (InterruptedException exception) {
      reason = "interrupted";
      // Restores the interrupt flag after catching the interruption, so callers further up still
      // see it.
      Thread.currentThread().interrupt();
      LOG.debug("Check Appliance system clock interrupted [os={}]", os, exception);
    }
    LOG.warn("Check Appliance system clock [os={}, zone={}, reason={}, outcome=continue_startup]", os, zone, reason);
  }

  /**
   * A nonzero exit counts as failure. On macOS the link target is cut after its last /zoneinfo/
   * marker, so /var/db/timezone/zoneinfo/Europe/Berlin gives Europe/Berlin. ZoneId.of then rejects
   * any name the JDK does not know.
   */
  private static String timeZone(String os, Result result) throws IOException {
    if (result.exitCode() != 0) {
      throw new IOException("Host time zone query exits with " + result.exitCode());
    }
    String zone = result.output().strip();
    if (os.equals("Mac OS X")) {
      int marker = zone.lastIndexOf("/zoneinfo/");
      if (marker < 0) {
        throw new IOException("Host localtime link does not identify a zoneinfo entry");
      }
      zone = zone.substring(marker + "/zoneinfo/".length());
    }
    try {
      ZoneId.of(zone);
    } catch (DateTimeException exception) {
      throw new IOException("Host time zone query does not identify a valid zone", exception);
    }
    return zone;
  }

  /**
   * Only zones with a fixed offset of zero count. UTC, Etc/UTC and GMT pass, while Europe/London
   * fails even when its current offset is zero, because its rules are not fixed.
   */
  private static boolean utc(String zone) {
    ZoneRules rules = ZoneId.of(zone).getRules();
    return rules.isFixedOffset() && rules.getOffset(Instant.EPOCH).equals(ZoneOffset.UTC);
  }

  /**
   * Stderr is merged into stdout, so error text is parsed as if it were the zone. The output is
   * read on a virtual thread, and the wait for it is bounded to five seconds. A timeout or a
   * failure inside the task becomes an IOException. On every path, the finally block kills a
   * process that is still running and cancels the reader.
   */
  static Result execute(List<String> arguments) throws IOException, InterruptedException {
    LOG.debug("Run Appliance clock command [arguments={}]", arguments);
    Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
    FutureTask<Result> output = new FutureTask<>(() -> {
      try (InputStream stream = process.getInputStream()) {
        // One byte past the limit reveals oversized output
        byte[] bytes = stream.readNBytes(8193);
        if (bytes.length > 8192) {
          throw new IOException("Host clock command output exceeds 8 KiB");
        }
        // waitFor runs only after the stream has ended, so the reported exit code comes from a
        // process that has finished writing.
        return new Result(process.waitFor(), new String(bytes, StandardCharsets.UTF_8));
      }
    });
    Thread.ofVirtual().name("appliance-clock-command").start(output);
    try {
      // Closing stdin stops a command that reads input from waiting for data that never comes.
      process.getOutputStream().close();
      Result result = output.get(5, TimeUnit.SECONDS);
      LOG.debug("Run Appliance clock command [arguments={}, exitCode={}, output={}]",
          arguments,
          result.exitCode(),
          result.output());
      return result;
    } catch (ExecutionException | TimeoutException exception) {
      throw new IOException("Host clock command fails: " + arguments.getFirst(), exception);
    } finally {
      if (process.isAlive()) {
        process.destroyForcibly();
      }
      output.cancel(true);
    }
  }

  record Result(int exitCode, String output) {
  }

  @FunctionalInterface
  interface Commands {

    Result run(List<String> arguments) throws IOException, InterruptedException;
  }
}
