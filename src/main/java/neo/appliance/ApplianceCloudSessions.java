package neo.appliance;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class ApplianceCloudSessions {

   /**
    * Name of the cookie that carries the token returned by open.
    */
   static final String COOKIE = "nilo-appliance-session";

   private static final Duration LIFETIME = Duration.ofHours(8);
   private static final int MAX_SESSIONS = 128;
   private static final Pattern RELEASE_COOKIE = Pattern.compile(
         "nilo_release_(?:blue|green)=[A-Za-z0-9._-]+");

   private final Map<String, Session> sessions = new HashMap<>();

   // Opens a session bound to one workspace, evicting expired entries and refusing when the
   // table is full. Only the hash of the returned token is kept.
   synchronized String open(String cloudCookie, String workspace) {
      var now = Instant.now();
      // Expired sessions are purged before the size check, so stale entries never block a new
      // login.
      sessions.values().removeIf(session -> !session.expiresAt().isAfter(now));
      // A full table refuses new sessions instead of evicting live ones; callers get null.
      if (sessions.size() >= MAX_SESSIONS) return null;
      var token = HexFormat.of().formatHex(ApplianceCrypto.randomBytes());
      // The map is keyed by the token hash, so find and close must hash the same token form to hit
      // it.
      sessions.put(ApplianceCrypto.hash(token), new Session(cloudCookie, workspace, now.plus(LIFETIME)));
      return token;
   }

   synchronized Session find(String token) {
      // Only 64-character tokens are hashed and looked up; other lengths fail fast.
      if (token == null || token.length() != 64) return null;
      var key = ApplianceCrypto.hash(token);
      var session = sessions.get(key);
      if (session == null) return null;
      // Expiry is inclusive: a session whose expiresAt equals now counts as expired and is
      // dropped.
      if (!session.expiresAt().isAfter(Instant.now())) {
         sessions.remove(key);
         return null;
      }
      return session;
   }

   synchronized void close(String token) {
      if (token != null && token.length() == 64) sessions.remove(ApplianceCrypto.hash(token));
   }

   synchronized void clear() {
      sessions.clear();
   }

   static final class Session {

      private final String cloudCookie;
      private final String workspace;
      private final Instant expiresAt;
      /**
       * Written by response handling and read by request forwarding outside the table lock, so
       * volatile keeps the last recorded value visible.
       */
      private volatile String release;

      Session(String cloudCookie, String workspace, Instant expiresAt) {
         this.cloudCookie = cloudCookie;
         this.workspace = workspace;
         this.expiresAt = expiresAt;
      }

      String workspace() {
         return workspace;
      }

      Instant expiresAt() {
         return expiresAt;
      }

      // Builds the Cookie header forwarded to the cloud from the cloud cookie and, if one was
      // recorded, the release cookie.
      String upstreamCookies() {
         var slot = release;
         return slot == null ? cloudCookie : cloudCookie + "; " + slot;
      }

      // Records the release cookie found among the cookies returned by the cloud.
      void acceptReleaseAffinity(List<String> cookies) {
         for (var cookie : cookies) {
            // Only the name=value pair before the first ';' is kept; cookie attributes are
            // dropped.
            var pair = cookie.split(";", 2)[0];
            // The last matching cookie in the list wins; non-matching cookies never clear a
            // recorded value.
            if (RELEASE_COOKIE.matcher(pair).matches()) release = pair;
         }
      }
   }
}
