/*
 * Keeps the appliance's admin and member accounts and answers the management requests about them.
 * The constructor loads the members and the admin record from the state directory. When there is
 * no admin file, it only requires a well-formed setup code file. Key sign-in takes two steps:
 * challenge stores a random nonce bound to a known key and an operation for sixty seconds, and
 * authenticatedKey later removes that nonce and checks a signature over it, so each nonce serves
 * at most one verification. Every entry point after construction is synchronized, so the challenge
 * map, the member map, the admin record and the password cooldown change under one lock.
 */
package neo.appliance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceAccounts {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceAccounts.class);
    /**
     * Both halves of the setup code and every member credential must be exactly 64 lowercase hex
     * digits.
     */
    private static final Pattern HEX_SECRET = Pattern.compile("[0-9a-f]{64}");
    /**
     * Both lifetimes are in nanoseconds so they can be compared against System.nanoTime
     * differences.
     */
    private static final long CHALLENGE_LIFETIME = Duration.ofSeconds(60L).toNanos();
    private static final long PASSWORD_COOLDOWN = Duration.ofSeconds(1L).toNanos();

    private final Path adminFile;
    private final Path setupFile;
    private final Path membersFile;
    /**
     * Pending challenges keyed by their Base64 nonce; an entry leaves the map when it is used, or
     * when a later challenge request prunes it as expired.
     */
    private final Map<String, Challenge> challenges = new HashMap<>();
    /**
     * Insertion order is kept so that members.json is always rewritten in enrollment order.
     */
    private final Map<String, Member> members = new LinkedHashMap<>();
    /**
     * Stays null until the first enrollment when only the setup code file exists.
     */
    private Admin admin;
    /**
     * Starting at the current time lets the first password attempt through at once.
     */
    private long nextPasswordAttempt = System.nanoTime();

    ApplianceAccounts(Path directory) throws IOException {
        adminFile = directory.resolve("admin.json");
        setupFile = directory.resolve("setup-code");
        membersFile = directory.resolve("members.json");
        loadMembers();
        // A missing admin file means setup has not happened yet. The setup code file must then
        // parse, or construction fails with an IOException.
        try {
            admin = ManagementProtocol.JSON.fromJson(Files.readString(adminFile), Admin.class);
            // A file holding JSON null parses to a null admin, and ensureValidState rejects it.
            ensureValidState();
        } catch (NoSuchFileException _) { setupSecret(); }
    }

    synchronized JsonObject handle(ManagementProtocol.Request request) throws IOException, GeneralSecurityException {
        return switch (request.operation()) {
            // The state is needsSetup with no admin, needsKeyUpgrade while the admin still has
            // password fields and no keys, and ready otherwise.
            case "status" -> ManagementProtocol.reply("status", Map.of("state",
                    admin == null ? "needsSetup" : admin.publicKeys() == null ? "needsKeyUpgrade" : "ready"));
            case "enrollAdmin" -> enroll(request);
            case "upgradeAdmin" -> upgrade(request);
            case "challenge" -> challenge(request);
            case "verify" -> signIn(request);
            // An unknown operation reaches the caller as an exception, not as a reply.
            default -> throw new IllegalArgumentException("Unknown management operation");
        };
    }

    /// Returns null for approval-code requests and failed signatures. Admins carry no member credential.
    synchronized CloudAccess cloudAccess(ManagementProtocol.Request request, String operation) {
        if (request.optionalString("approvalCode") != null) return null;
        var key = authenticatedKey(request, operation);
        // authenticatedKey has already confirmed that the key belongs to the admin or a member, so
        // members.get cannot return null here.
        return key == null ? null : new CloudAccess(isAdmin(key) ? null : members.get(key).credential());
    }

    synchronized boolean canConnectMember(byte[] key, String credential, boolean enrolling) {
        var encoded = base64(key);
        // Members can connect only after the admin uses keys, and an admin key can never also be a
        // member key. When enrolling, the key must not be enrolled yet; the credential must be 64
        // hex digits.
        return admin != null && admin.publicKeys() != null && !isAdmin(encoded) && (!enrolling || !members.containsKey(encoded)) &&
                ApplianceCrypto.validKey(key) && HEX_SECRET.matcher(credential).matches();
    }

    /// Persists the member before it is added in memory. An already enrolled key keeps its credential.
    synchronized void saveMember(byte[] key, ManagementProtocol.CloudIdentity identity, String credential)
            throws IOException {
        var encoded = base64(key);
        var existing = members.get(encoded);
        if (existing != null) {
            // Sending the same key with a different credential throws instead of replacing the
            // stored one.
            if (!existing.credential().equals(credential))
                throw new IOException("Appliance member key is already enrolled");
            return;
        }
        // The change is written from a copy, so a failed write leaves the in-memory map unchanged.
        var updated = new LinkedHashMap<>(members);
        updated.put(encoded, new Member(identity.displayName(), credential));
        var entries = new JsonArray();
        // The file is a flat array that alternates a key string and a member object, for example
        // [k1, {…}, k2, {…}], which loadMembers reads back in pairs.
        updated.forEach((publicKey, member) -> {
            entries.add(publicKey);
            entries.add(ManagementProtocol.JSON.toJsonTree(member));
        });
        ApplianceState.write(membersFile, ManagementProtocol.JSON.toJson(entries).getBytes(StandardCharsets.UTF_8));
        members.put(encoded, updated.get(encoded));
        LOG.debug("Persist member enrollment [memberCount={}]", members.size());
    }

    private void loadMembers() throws IOException {
        JsonArray entries;
        try { entries = ManagementProtocol.JSON.fromJson(Files.readString(membersFile), JsonArray.class); }
        catch (NoSuchFileException _) { return; }
        // An odd length would leave a key without a member. A file holding JSON null parses to
        // null.
        if (entries == null || entries.size() % 2 != 0) throw new IOException("Invalid Appliance member state");
        for (var i = 0; i < entries.size(); i += 2) {
            var key = entries.get(i).getAsString();
            var member = ManagementProtocol.JSON.fromJson(entries.get(i + 1), Member.class);
            // Each key must be canonical Base64 for a valid key, and each member needs a name and
            // a hex credential. A non-null result from putIfAbsent means a duplicate key, and that
            // rejects the whole file.
            if (!validKey(key) || member == null || member.displayName() == null || member.credential() == null ||
                    !HEX_SECRET.matcher(member.credential()).matches() ||
                    members.putIfAbsent(key, member) != null)
                throw new IOException("Invalid Appliance member entry");
        }
    }

    private JsonObject enroll(ManagementProtocol.Request request) throws IOException {
        var code = request.string("code");
        var email = normalizedEmail(request.string("email"));
        var key = request.data("publicKey");
        // Enrollment works only once. After it succeeds, every later call gets alreadySetUp.
        if (admin != null) return ManagementProtocol.reply("alreadySetUp");
        if (email == null || !ApplianceCrypto.validKey(key)) return ManagementProtocol.reply("invalidInput");
        // setupSecret rereads the file on each call, and only its second dot-separated half is
        // compared with the supplied code.
        var expected = setupSecret().getBytes(StandardCharsets.UTF_8);
        var supplied = code.getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual takes the same time no matter where the bytes differ.
        if (!MessageDigest.isEqual(expected, supplied)) return ManagementProtocol.reply("invalidSetupCode");
        // The first admin gets exactly one key and no password fields, which is the key-based
        // shape that valid() accepts.
        saveAdmin(new Admin(UUID.randomUUID(), email, List.of(base64(key)), null, null));
        // The admin is already saved by this point. A failed delete is only logged, and the admin
        // check above still blocks any reuse of the code.
        try { Files.deleteIfExists(setupFile); }
        catch (IOException failure) { LOG.warn("Remove Appliance setup file fails [outcome=code-already-consumed]", failure); }
        LOG.info("Create first Appliance admin");
        return ManagementProtocol.reply("admin", Map.of("email", email));
    }

    private JsonObject upgrade(ManagementProtocol.Request request) throws IOException, GeneralSecurityException {
        var email = normalizedEmail(request.string("email"));
        var password = request.string("password");
        var key = request.data("publicKey");
        // Only a password-based admin, one with a salt, can upgrade. No admin or a key-based admin
        // gets alreadySetUp.
        if (admin == null || admin.salt() == null) return ManagementProtocol.reply("alreadySetUp");
        // Passwords longer than 1024 UTF-8 bytes are rejected before any hashing is done.
        if (!ApplianceCrypto.validKey(key) || password.isEmpty() || password.getBytes(StandardCharsets.UTF_8).length > 1024)
            return ManagementProtocol.reply("invalidInput");
        // A failed password attempt blocks further attempts until the cooldown has passed.
        if (nextPasswordAttempt - System.nanoTime() > 0) return ManagementProtocol.reply("busy");
        var supplied = ApplianceCrypto.passwordHash(password, decode(admin.salt()));
        // A wrong password and a wrong email count as the same failure. A malformed email
        // normalizes to null and simply fails the equals check.
        if (!MessageDigest.isEqual(supplied, decode(admin.passwordHash())) || !admin.email().equals(email)) {
            nextPasswordAttempt = System.nanoTime() + PASSWORD_COOLDOWN;
            return ManagementProtocol.reply("invalidCredentials");
        }
        // The upgrade keeps the id and email and replaces the password fields with the one
        // supplied key.
        saveAdmin(new Admin(admin.id(), admin.email(), List.of(base64(key)), null, null));
        LOG.info("Upgrade Appliance admin to key sign-in");
        return ManagementProtocol.reply("admin", Map.of("email", admin.email()));
    }

    private JsonObject challenge(ManagementProtocol.Request request) {
        var key = base64(request.data("publicKey"));
        var operation = request.string("operation");
        // Only these three operations can be challenged, so authenticatedKey never sees any other.
        if (!operation.equals("signIn") && !operation.equals("cloudIdentity") && !operation.equals("cloudSession"))
            throw new IllegalArgumentException("Unknown key operation");
        // An unknown key gets invalidCredentials before any challenge state is touched.
        if (!isAdmin(key) && !members.containsKey(key)) return ManagementProtocol.reply("invalidCredentials");
        var now = System.nanoTime();
        // Expired challenges are pruned only here, before the size check.
        challenges.values().removeIf(pending -> pending.expiresAt() - now <= 0);
        // Bounds the number of outstanding challenges.
        if (challenges.size() >= 64) return ManagementProtocol.reply("busy");
        var nonce = base64(ApplianceCrypto.randomBytes());
        // The expiry is the current nanoTime plus sixty seconds in nanoseconds.
        challenges.put(nonce, new Challenge(key, operation, now + CHALLENGE_LIFETIME));
        return ManagementProtocol.reply("challenge", Map.of("nonce", nonce));
    }

    private JsonObject signIn(ManagementProtocol.Request request) {
        var key = authenticatedKey(request, "signIn");
        if (key == null) return ManagementProtocol.reply("invalidCredentials");
        // The admin is checked first, so a key that is both admin and member is answered as admin.
        return isAdmin(key) ? ManagementProtocol.reply(
                "admin", Map.of("email", admin.email())) : ManagementProtocol.reply("member",
                Map.of("displayName", members.get(key).displayName()));
    }

    private String authenticatedKey(ManagementProtocol.Request request, String operation) {
        var nonce = request.data("nonce");
        var signature = request.data("signature");
        // The nonce is removed before any check, so it is used up even when verification fails and
        // cannot be tried again.
        var challenge = challenges.remove(base64(nonce));
        // Returns null if the challenge expired, was issued for another operation, or its key is
        // no longer the admin's or a member's. It also returns null if the signature over
        // signingPayload(operation, nonce) does not verify.
        return challenge == null || challenge.expiresAt() - System.nanoTime() <= 0 ||
                !challenge.operation().equals(operation) ||
                (!isAdmin(challenge.key()) && !members.containsKey(challenge.key())) ||
                !ApplianceCrypto.verify(decode(challenge.key()),
                        ManagementProtocol.signingPayload(operation, nonce), signature) ? null : challenge.key();
    }

    /**
     * While the admin is still password-based, its keys are null, so no key counts as admin.
     */
    private boolean isAdmin(String key) { return admin != null && admin.publicKeys() != null && admin.publicKeys().contains(key); }

    private void saveAdmin(Admin updated) throws IOException {
        // The file is written before the field is updated, so a failed write keeps the old admin
        // in memory.
        ApplianceState.write(adminFile, ManagementProtocol.JSON.toJson(updated).getBytes(StandardCharsets.UTF_8));
        admin = updated;
    }

    private String setupSecret() throws IOException {
        // The file must hold two hex halves joined by one dot, with surrounding whitespace
        // stripped. The limit of -1 keeps trailing empty parts, so "a.b." splits into three parts
        // and fails.
        var parts = Files.readString(setupFile).strip().split("\\.", -1);
        if (parts.length != 2 || !HEX_SECRET.matcher(parts[0]).matches() ||
                !HEX_SECRET.matcher(parts[1]).matches())
            throw new IOException("Invalid Appliance setup code file");
        return parts[1];
    }

    private static String normalizedEmail(String input) {
        var result = input.strip().toLowerCase(Locale.ROOT);
        var at = result.indexOf('@');
        if (at <= 0 || at == result.length() - 1 || at != result.lastIndexOf('@') ||
                result.getBytes(StandardCharsets.UTF_8).length > 254 ||
                result.codePoints().anyMatch(c -> Character.isWhitespace(c) || Character.isSpaceChar(c) ||
                        Character.isISOControl(c) || Character.getType(c) == Character.FORMAT)) return null;
        return result;
    }

    private static String base64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }
    private static byte[] decode(String value) { return Base64.getDecoder().decode(value); }
    /**
     * The key must re-encode to the same text, which rejects other Base64 spellings of the same
     * bytes.
     */
    private static boolean validKey(String key) {
        var bytes = decode(key);
        return key.equals(base64(bytes)) && ApplianceCrypto.validKey(bytes);
    }

    private record Admin(UUID id, String email, List<String> publicKeys, String salt, String passwordHash) {
        boolean valid() {
            // There are two accepted shapes: password-based, with no keys and a 32-byte salt and
            // hash, or key-based, with a non-empty list of valid keys and no password fields.
            return id != null && email != null && (publicKeys == null
                    ? salt != null && passwordHash != null && decode(salt).length == 32 && decode(passwordHash).length == 32
                    : salt == null && passwordHash == null && !publicKeys.isEmpty() && publicKeys.stream().allMatch(ApplianceAccounts::validKey));
        }
    }

    private void ensureValidState() throws IOException {
        if (admin == null || !admin.valid()) throw new IOException("Invalid Appliance admin state");
    }

    /**
     * key is the Base64 public key; expiresAt is on the System.nanoTime scale.
     */
    private record Challenge(String key, String operation, long expiresAt) {}
    private record Member(String displayName, String credential) {}
    /**
     * The credential is null when the caller is the admin.
     */
    record CloudAccess(String credential) {}
}
