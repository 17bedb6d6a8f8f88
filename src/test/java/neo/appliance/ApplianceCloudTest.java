package neo.appliance;

import static neo.appliance.ApplianceTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplianceCloudTest {
    private static final String POLICY = "{\"enabled\": [\"WEBSITE\", \"CLIENT\"], \"mcpGateway\": true}";
    @TempDir Path state;
    private final CloudStub stub = new CloudStub();
    private final List<Thread> loops = new ArrayList<>();

    ApplianceCloudTest() throws Exception {}

    @AfterEach
    void stop() {
        loops.forEach(Thread::interrupt);
        stub.close();
    }

    /** J2: the announcement carries the claim code; claim-code is kept only while unclaimed. */
    @Test
    void pairsWithTheClaimCodeOfTheAnnouncement() throws Exception {
        var cloud = new ApplianceCloud(state, stub.origin, () -> false);
        cloud.configureServices(false, Set.of(), applied -> {});
        var code = cloud.refreshAnnouncement();
        assertEquals(48, code.length());
        assertEquals(code, stub.device().get("claimCode").getAsString());
        cloud.refreshServicePolicy(code);
        assertEquals(code, Files.readString(state.resolve("claim-code")).strip());
        var unclaimed = cloud.identity(null).getAsJsonObject("applianceUnclaimed");
        assertEquals(stub.origin + "/appliance/link", unclaimed.get("approvalURL").getAsString());

        stub.claim();
        cloud.refreshServicePolicy(cloud.refreshAnnouncement());
        assertFalse(Files.exists(state.resolve("claim-code")));
        assertEquals(stub.device().get("installation").getAsString(), cloud.installationReference());
        assertEquals(cloud.installationReference(), Files.readString(state.resolve("installation-reference")).strip());
    }

    /** J3: a policy is applied and cached; a 401 falls back to the default and drops the cache. */
    @Test
    void appliesCachesAndDropsThePolicy() throws Exception {
        var cloud = stub.claimed(state, POLICY);
        var applied = new ArrayList<ApplianceServicePolicy>();
        cloud.configureServices(false, Set.of(), applied::add);
        cloud.refreshServicePolicy("unused");
        assertEquals(Set.of(ApplianceServicePolicy.Service.WEBSITE, ApplianceServicePolicy.Service.CLIENT),
                applied.getLast().enabled());
        assertTrue(new ApplianceCloud(state, stub.origin, () -> false)
                .serviceEnabled(ApplianceServicePolicy.Service.CLIENT));

        stub.operator("unclaim", "{}");
        cloud.refreshServicePolicy("code");
        assertEquals(ApplianceServicePolicy.DEFAULT, applied.getLast());
        assertFalse(Files.exists(state.resolve("service-policy.json")));
        assertFalse(cloud.serviceEnabled(ApplianceServicePolicy.Service.CLIENT));
    }

    /** J5: verifyCloud and openCloudSession with the admin's signatures, then closeCloudSession. */
    @Test
    void opensACloudSessionForTheAdmin() throws Exception {
        var code = provision(state);
        var management = new ApplianceManagement(new ApplianceAccounts(state), stub.claimed(state, POLICY));
        var admin = enrollAdmin(management, code);
        var identity = management.dispatch(request("verifyCloud", signed(management, admin, "cloudIdentity")))
                .getAsJsonObject("cloudIdentity").getAsJsonObject("_0");
        assertEquals("Example Organization", identity.get("organization").getAsString());

        var session = management.dispatch(request("openCloudSession", signed(management, admin, "cloudSession")))
                .getAsJsonObject("cloudSession");
        var tenant = stub.state().get("tenant").getAsString();
        assertEquals(tenant, session.get("organization").getAsString());
        var token = session.get("session").getAsString();
        assertEquals("/organizations/" + tenant.substring("urn:nilo:tenant:".length()),
                management.cloudSessions().find(token).workspace());
        assertEquals("invalidInput", type(management.dispatch(request("openCloudSession",
                with(signed(management, admin, "cloudSession"), "organization", "acme")))));

        management.dispatch(request("closeCloudSession", Map.of("session", token)));
        assertNull(management.cloudSessions().find(token));
    }

    /** J6: a member is enrolled with the code the Cloud shows, then signs in with its key. */
    @Test
    void enrollsAndSignsInAMember() throws Exception {
        var setup = provision(state);
        var management = new ApplianceManagement(new ApplianceAccounts(state), stub.claimed(state, POLICY));
        enrollAdmin(management, setup);
        var member = keys();
        var verifier = "ab".repeat(32);
        var fields = Map.of("publicKey", publicKey(member), "verifier", verifier);
        var authorization = management.dispatch(request("startMember", fields)).getAsJsonObject("memberAuthorization");
        var attempt = authorization.get("attempt").getAsString();
        var page = stub.get(authorization.get("url").getAsString().substring(stub.origin.length())).body();
        var code = page.replaceAll(".*<b>([0-9]+)</b>.*", "$1").strip();

        var complete = new HashMap<String, Object>(fields);
        complete.put("attempt", attempt);
        complete.put("code", "999999x");
        assertEquals("cloudCodeRejected", type(management.dispatch(request("completeMember", complete))));
        complete.put("code", code);
        assertEquals("Member 1", management.dispatch(request("completeMember", complete))
                .getAsJsonObject("cloudIdentity").getAsJsonObject("_0").get("displayName").getAsString());
        assertEquals("Member 1", management.dispatch(request("verify", signed(management, member, "signIn")))
                .getAsJsonObject("member").get("displayName").getAsString());
        // A member's Cloud identity is its own, through the credential registered at connect.
        assertEquals("Member 1", management.dispatch(request("verifyCloud", signed(management, member, "cloudIdentity")))
                .getAsJsonObject("cloudIdentity").getAsJsonObject("_0").get("displayName").getAsString());
        assertEquals("invalidCredentials", type(management.dispatch(request("startMember", fields))));
    }

    /** J14, J15, J20: the running loops report health, keep the affiliation and wake on config.available. */
    @Test
    void loopsReportHealthAffiliationAndWakeOnControlSignals() throws Exception {
        var cloud = stub.claimed(state, POLICY);
        loops.add(Thread.startVirtualThread(() -> cloud.maintainRegistration(null, null)));
        loops.add(Thread.startVirtualThread(cloud::maintainControl));
        await(20, () -> Files.exists(state.resolve("peer-affiliation.json")) && stub.controls() == 1);
        var health = stub.device().getAsJsonObject("health");
        assertFalse(health.get("hostname").getAsString().isBlank());
        assertTrue(health.get("memoryTotalBytes").getAsLong() > 0);
        assertFalse(health.getAsJsonArray("mountedFilesystems").isEmpty());
        assertTrue(Files.readString(state.resolve("peer-affiliation.json")).contains("Example Organization"));

        var before = stub.device().get("announcements").getAsInt();
        stub.operator("config-available", "{}");
        await(5, () -> stub.announcements() > before);
        assertEquals("Example Organization", stub.device().getAsJsonObject("registration")
                .getAsJsonObject("catalog").get("peerOrganization").getAsString());
    }

    @Test
    void refusesOriginsOtherThanProductionAndLoopback() {
        assertThrows(IllegalArgumentException.class,
                () -> new ApplianceCloud(state, "http://cloud.example:8080", () -> false));
        assertThrows(IllegalArgumentException.class,
                () -> new ApplianceCloud(state, "http://127.0.0.1:8080/path", () -> false));
    }

    private static Map<String, String> with(Map<String, String> fields, String name, String value) {
        var copy = new HashMap<>(fields);
        copy.put(name, value);
        return copy;
    }
}
