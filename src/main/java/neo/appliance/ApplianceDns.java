/*
 * Reads the host's DNS resolver setup and probes it for directory services. sample picks a parser
 * by operating system (scutil output on macOS, resolv.conf files on Linux, nothing elsewhere),
 * turning the text into a Config of Routes that map domains to resolvers. discover then asks each
 * domain's local resolvers for Active Directory, LDAP and Kerberos SRV records through a pluggable
 * SrvLookup; sample supplies the JNDI lookup and bounds the whole probe by a timeout. Every list
 * is capped so that hostile or oversized configuration cannot grow the Report without limit.
 */
package neo.appliance;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceDns {

   private static final Logger LOG = LoggerFactory.getLogger(ApplianceDns.class);

   /**
    * Inputs are read as MAX_CONFIG_BYTES + 1 bytes, so configText can tell an input that exactly
    * fits from one that overflows.
    */
   private static final int MAX_CONFIG_BYTES = 64 * 1024;
   private static final int MAX_VALUES = 8;
   private static final int MAX_DOMAINS_CHECKED = 4;
   private static final int MAX_TARGETS = 4;
   /**
    * Lowercase names made of labels of 1 to 63 characters, with hyphens allowed only inside a
    * label.
    */
   private static final Pattern DNS_NAME = Pattern.compile(
         "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*");
   /**
    * A scutil resolver block that has an options line containing mdns is skipped by addMacRoute.
    */
   private static final Pattern MULTICAST = Pattern.compile("(?m)^\\s*options\\s*:\\s*mdns\\b");

   /**
    * NOT_CHECKED means no domain had a usable local resolver; INCOMPLETE means some domain was
    * skipped, a lookup failed, or the probe was interrupted or timed out.
    */
   enum Status { NOT_CHECKED, INCOMPLETE, COMPLETE }

   enum Kind {
      ACTIVE_DIRECTORY("_ldap._tcp.dc._msdcs."),
      LDAP("_ldap._tcp."),
      KERBEROS("_kerberos._tcp.");

      private final String prefix;

      Kind(String prefix) { this.prefix = prefix; }
   }

   record Service(Kind kind, String domain, String target, int port) {}

   record Report(
         String observedAt,
         List<String> resolvers,
         List<String> upstreamResolvers,
         List<String> domains,
         Status discovery,
         List<Service> services) {}

   /**
    * With a null suffix, only the listed domains match; with a suffix, the suffix itself and its
    * subdomains match, e.g. suffix corp.example matches eu.corp.example but not xcorp.example.
    */
   record Route(List<String> resolvers, List<String> domains, String suffix) {

      Route(List<String> resolvers, List<String> domains) { this(resolvers, domains, null); }

      boolean matches(String domain) {
         return suffix == null ? domains.contains(domain) : domain.equals(suffix) || domain.endsWith("." + suffix);
      }
   }

   record Config(List<Route> routes, List<String> upstreamResolvers) {

      /**
       * Distinct across all routes in route order, capped at eight.
       */
      List<String> domains() {
         return routes.stream().flatMap(route -> route.domains().stream()).distinct().limit(MAX_VALUES).toList();
      }
   }

   record Discovery(Status status, List<Service> services) {}

   @FunctionalInterface
   interface SrvLookup {
      List<String> records(List<String> resolvers, String query) throws NamingException;
   }

   /**
    * Returns null only when reading the configuration fails; a Linux read never fails because
    * readFile turns errors into empty text.
    */
   static Report sample() throws InterruptedException {
      var os = System.getProperty("os.name");
      var observedAt = Instant.now();
      Config config;
      try {
         config = switch (os) {
            case "Mac OS X" -> mac(readMac());
            case "Linux" -> linux(
                  readFile("/etc/resolv.conf"), readFile("/run/systemd/resolve/resolv.conf"));
            default -> new Config(List.of(), List.of());
         };
      } catch (IOException | ExecutionException | TimeoutException failure) {
         LOG.debug("Read Appliance DNS configuration [os={}, outcome=unavailable]", os, failure);
         return null;
      }
      var resolvers = config.routes().stream().flatMap(route -> route.resolvers().stream())
            .distinct().limit(MAX_VALUES).toList();
      var domains = config.domains();
      // Discovery runs on its own virtual thread so that the caller can stop waiting after six
      // seconds whatever the resolvers do.
      var result = new FutureTask<>(() -> discover(config, ApplianceDns::lookup));
      Thread.ofVirtual().name("appliance-dns-lookups").start(result);
      Discovery discovery;
      try {
         discovery = result.get(6, TimeUnit.SECONDS);
      } catch (ExecutionException | TimeoutException failure) {
         LOG.debug("Discover Appliance directory services [resolvers={}, domains={}, outcome=incomplete]",
               resolvers, domains, failure);
         // After a timeout, any services the lookup thread had already found are dropped and the
         // report lists none.
         discovery = new Discovery(Status.INCOMPLETE, List.of());
      } finally {
         // After a result arrives this has no effect; after a timeout it interrupts the lookup
         // thread, which discover checks before each query.
         result.cancel(true);
      }
      var report = new Report(observedAt.toString(), resolvers, config.upstreamResolvers(), domains,
            discovery.status(), discovery.services());
      LOG.debug("Observe Appliance DNS [report={}]", report);
      return report;
   }

   /**
    * Runs scutil --dns with stderr discarded and allows one second for its output and exit status;
    * the finally block kills a process that is still running and cancels the reader.
    */
   private static String readMac() throws IOException, InterruptedException, ExecutionException, TimeoutException {
      var process = new ProcessBuilder("/usr/sbin/scutil", "--dns")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start();
      var result = new FutureTask<>(() -> {
         try (var input = process.getInputStream()) {
            // Output is read before waitFor, so the process cannot stall on a full pipe while this
            // thread waits for it to exit.
            var value = configText(input.readNBytes(MAX_CONFIG_BYTES + 1));
            if (process.waitFor() != 0) throw new IOException("scutil --dns failed");
            return value;
         }
      });
      Thread.ofVirtual().name("appliance-dns-config").start(result);
      try {
         return result.get(1, TimeUnit.SECONDS);
      } finally {
         if (process.isAlive()) process.destroyForcibly();
         result.cancel(true);
      }
   }

   /**
    * A missing, unreadable or oversized file yields empty text, which parses as a route with no
    * resolvers or domains.
    */
   private static String readFile(String path) {
      try (var input = Files.newInputStream(Path.of(path))) {
         return configText(input.readNBytes(MAX_CONFIG_BYTES + 1));
      } catch (IOException failure) {
         LOG.debug("Read Appliance resolver file [path={}, outcome=unavailable]", path, failure);
         return "";
      }
   }

   private static String configText(byte[] bytes) throws IOException {
      if (bytes.length > MAX_CONFIG_BYTES) throw new IOException("Resolver configuration exceeds limit");
      return new String(bytes, StandardCharsets.UTF_8);
   }

   /**
    * The single route keeps the main file's resolvers (the stub address when systemd-resolved is
    * in use) and adds the upstream file's domains, capped at eight. Upstream resolvers are
    * reported only in the stub case.
    */
   static Config linux(String resolvConf, String upstreamConf) {
      var resolver = resolvConf(resolvConf);
      var upstream = resolvConf(upstreamConf);
      // Behind the systemd-resolved stub the upstream file lists the real resolvers and domains.
      var stub = resolver.resolvers().stream().anyMatch("127.0.0.53"::equals);
      var domains = new LinkedHashSet<>(resolver.domains());
      if (stub) domains.addAll(upstream.domains());
      return new Config(
            List.of(new Route(resolver.resolvers(), domains.stream().limit(MAX_VALUES).toList())),
            stub ? upstream.resolvers() : List.of());
   }

   /**
    * Text after # or ; is ignored. Each search or domain line replaces the domains from earlier
    * lines, so only the last such line counts. Invalid nameserver addresses are dropped and at
    * most eight are kept.
    */
   private static Route resolvConf(String content) {
      var resolvers = new LinkedHashSet<String>();
      var domains = List.<String>of();
      for (var line : content.split("\\R")) {
         var fields = line.split("[#;]", 2)[0].strip().split("\\s+");
         if (fields.length < 2) continue;
         if (fields[0].equals("nameserver")) {
            var address = resolver(fields[1]);
            if (address != null && resolvers.size() < MAX_VALUES) resolvers.add(address);
         } else if (fields[0].equals("search") || fields[0].equals("domain")) {
            domains = Arrays.stream(fields).skip(1)
                  .limit(fields[0].equals("domain") ? 1 : fields.length)
                  .map(ApplianceDns::name).filter(Objects::nonNull).distinct().limit(MAX_VALUES).toList();
         }
      }
      return new Route(List.copyOf(resolvers), domains);
   }

   /**
    * Splits the output at each "resolver #N" header. Only the part before the scoped-queries
    * section is parsed, and a block without a valid nameserver adds no route.
    */
   static Config mac(String content) {
      var routes = new ArrayList<Route>();
      for (var block : content.split("(?m)^resolver #\\d+\\s*$")) {
         if (block.contains("DNS configuration (for scoped queries)")) {
            addMacRoute(routes, block.substring(0, block.indexOf("DNS configuration (for scoped queries)")));
            break;
         }
         addMacRoute(routes, block);
      }
      return new Config(List.copyOf(routes), List.of());
   }

   /**
    * Lines are key : value pairs. A domain key sets the route's suffix and also counts as a
    * domain. Routes stop at eight, and a block yields a route only if it names a valid resolver.
    */
   private static void addMacRoute(List<Route> routes, String block) {
      if (routes.size() >= MAX_VALUES || MULTICAST.matcher(block).find()) return;
      var resolvers = new LinkedHashSet<String>();
      var domains = new LinkedHashSet<String>();
      String suffix = null;
      for (var line : block.split("\\R")) {
         var fields = line.split("\\s+:\\s+", 2);
         if (fields.length != 2) continue;
         var key = fields[0].strip();
         if (key.startsWith("nameserver[")) {
            var address = resolver(fields[1].strip());
            if (address != null && resolvers.size() < MAX_VALUES) resolvers.add(address);
         } else if (key.equals("domain")) {
            suffix = name(fields[1].strip());
            if (suffix != null) domains.add(suffix);
         } else if (key.startsWith("search domain[")) {
            var domain = name(fields[1].strip());
            if (domain != null && domains.size() < MAX_VALUES) domains.add(domain);
         }
      }
      if (!resolvers.isEmpty()) {
         routes.add(new Route(List.copyOf(resolvers), domains.stream().limit(MAX_VALUES).toList(), suffix));
      }
   }

   /**
    * Checks at most four domains and marks the result incomplete if more qualified. For each
    * domain it uses the matching route with the longest suffix (a route with a null suffix counts
    * as length zero): for eu.corp.example, a route with suffix eu.corp.example (15 characters)
    * wins over one with corp.example (12). Only that route's first two local resolvers are
    * queried.
    */
   static Discovery discover(Config config, SrvLookup lookup) {
      var domains = config.domains().stream().filter(ApplianceDns::discoveryDomain).toList();
      var services = new ArrayList<Service>();
      var incomplete = domains.size() > MAX_DOMAINS_CHECKED;
      var attempted = false;
      for (var domain : domains.stream().limit(MAX_DOMAINS_CHECKED).toList()) {
         var resolvers = config.routes().stream().filter(route -> route.matches(domain))
               .max(Comparator.comparingInt(route ->
                     route.suffix() == null ? 0 : route.suffix().length()))
               .map(route -> route.resolvers().stream().filter(ApplianceDns::localResolver).limit(2).toList())
               .orElseGet(List::of);
         if (resolvers.isEmpty()) {
            incomplete = true;
            continue;
         }
         attempted = true;
         for (var kind : Kind.values()) {
            if (Thread.currentThread().isInterrupted()) {
               return new Discovery(Status.INCOMPLETE, List.copyOf(services));
            }
            // The trailing dot makes the name absolute, e.g. _kerberos._tcp.corp.example., so no
            // search suffix is appended.
            var query = kind.prefix + domain + ".";
            try {
               // Invalid records are dropped, duplicates removed, and at most four services are
               // kept per query.
               lookup.records(resolvers, query).stream()
                     .map(record -> service(kind, domain, record)).filter(Objects::nonNull).distinct()
                     .limit(MAX_TARGETS).forEach(services::add);
            } catch (NamingException | RuntimeException failure) {
               LOG.debug("Read Appliance directory SRV records [query={}, resolvers={}, outcome=unavailable]",
                     query, resolvers, failure);
               incomplete = true;
            }
         }
      }
      return new Discovery(
            !attempted ? Status.NOT_CHECKED : incomplete ? Status.INCOMPLETE : Status.COMPLETE,
            List.copyOf(services));
   }

   private static List<String> lookup(List<String> resolvers, String query) throws NamingException {
      var environment = new Hashtable<String, String>();
      environment.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
      environment.put("java.naming.provider.url", String.join(" ", resolvers.stream().map(address ->
                  "dns://" + (address.contains(":") ? "[" + address + "]" : address)).toList()));
      environment.put("com.sun.jndi.dns.timeout.initial", "200");
      environment.put("com.sun.jndi.dns.timeout.retries", "1");
      var context = new InitialDirContext(environment);
      try {
         var records = context.getAttributes(query, new String[] {"SRV"}).get("SRV");
         if (records == null) return List.of();
         var values = records.getAll();
         try {
            var result = new ArrayList<String>();
            while (values.hasMore() && result.size() < 32) result.add(values.next().toString());
            return result;
         } finally {
            values.close();
         }
      } catch (NameNotFoundException absent) {
         return List.of();
      } finally {
         context.close();
      }
   }

   /**
    * An SRV value is "priority weight port target": "0 100 389 dc1.corp.example." gives target
    * dc1.corp.example and port 389. The target must be a valid name with at least one dot, and the
    * port must be between 1 and 65535.
    */
   private static Service service(Kind kind, String domain, String value) {
      var fields = value.strip().split("\\s+");
      if (fields.length != 4) return null;
      var target = name(fields[3]);
      if (target == null || !target.contains(".") || !fields[2].matches("[0-9]{1,5}")) return null;
      var port = Integer.parseInt(fields[2]);
      return port <= 0 || port > 65535 ? null : new Service(kind, domain, target, port);
   }

   // Loopback, link-local, private IPv4 or unique-local IPv6 (fc00::/7).
   private static boolean localResolver(String value) {
      // The zone suffix (after %) is removed before parsing. For IPv6, masking the first byte with
      // 0xfe tests fc00::/7: fd12:: has first byte 0xfd, and 0xfd & 0xfe equals 0xfc.
      var address = InetAddress.ofLiteral(value.split("%", 2)[0]);
      var first = address.getAddress()[0];
      return address.isLoopbackAddress() || address.isLinkLocalAddress()
            || (address.getAddress().length == 4
                  ? address.isSiteLocalAddress()
                  : (first & 0xfe) == 0xfc);
   }

   /**
    * Accepts only a short IPv4 or IPv6 literal with an optional zone. The unspecified address and
    * multicast addresses are rejected, and the value is returned unchanged, zone included.
    */
   private static String resolver(String value) {
      if (value.length() > 80 || !value.matches("[0-9a-fA-F:.]+(?:%[A-Za-z0-9_.-]+)?")) return null;
      try {
         var address = InetAddress.ofLiteral(value.split("%", 2)[0]);
         return address.isAnyLocalAddress() || address.isMulticastAddress() ? null : value;
      } catch (IllegalArgumentException invalid) {
         return null;
      }
   }

   /**
    * Lowercases the value and removes one trailing dot, so Corp.Example. becomes corp.example.
    * Returns null when the result is longer than 253 characters or is not a valid name.
    */
   private static String name(String value) {
      var normalized = value.toLowerCase(Locale.ROOT).replaceFirst("\\.$", "");
      return normalized.length() > 253 || !DNS_NAME.matcher(normalized).matches() ? null : normalized;
   }

   /**
    * The 231-character limit keeps the longest query within 253 characters: the 21-character
    * _ldap._tcp.dc._msdcs. prefix plus the domain plus the final dot. Single-label names,
    * localhost names and reverse-lookup zones are excluded.
    */
   private static boolean discoveryDomain(String domain) {
      return domain != null
            && domain.contains(".")
            && domain.length() <= 231
            && !domain.equals("localhost.localdomain")
            && !domain.endsWith(".localhost")
            && !domain.endsWith(".in-addr.arpa")
            && !domain.endsWith(".ip6.arpa");
   }
}
