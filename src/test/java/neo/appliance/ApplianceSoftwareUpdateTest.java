/*
 * Tests ApplianceSoftwareUpdate, which turns a release command into a take-release file in the
 * directory and reads the updater's receipt file back. Each call builds a new instance on the same
 * paths with release 300, so the files are the only state shared between calls.
 */
package neo.appliance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplianceSoftwareUpdateTest {
    @TempDir Path directory;
    private final UUID id = UUID.randomUUID();
    private final long expires = Instant.now().getEpochSecond() + 600;

    private ApplianceSoftwareUpdate update() {
        return new ApplianceSoftwareUpdate(directory, directory.resolve("receipt"), "nilo-appliance.pkg", 300);
    }

    /** J19: a newer release is queued for the updater, whose receipt is reported with the release. */
    @Test
    void queuesANewerReleaseAndReportsTheReceipt() throws Exception {
        // A command has five space-separated fields: the id, the release number, 40 hex
        // characters, 64 hex characters, and an expiry in epoch seconds.
        var command = id + " 317 " + "a".repeat(40) + " " + "b".repeat(64) + " " + expires;
        update().accept(command);
        assertEquals(command + "\n", Files.readString(directory.resolve("take-release")));
        Files.writeString(directory.resolve("receipt"), id + " started\n");
        // The receipt pairs the status from the file with the release number and 40-character
        // field of the queued command.
        assertEquals(new ApplianceSoftwareUpdate.Receipt(id, "started", 317L, "a".repeat(40)), update().receipt());
    }

    @Test
    void ignoresStaleExpiredAndLegacyCommandsAndRefusesInvalidOnes() throws Exception {
        // Release 300 is not newer, the next expiry lies ten minutes in the past, and 0 null null
        // is the legacy form, so none of the three writes take-release. Upper-case hex is refused
        // with IOException instead.
        update().accept(id + " 300 " + "a".repeat(40) + " " + "b".repeat(64) + " " + expires);
        update().accept(id + " 317 " + "a".repeat(40) + " " + "b".repeat(64) + " " + (expires - 1200));
        update().accept(id + " 0 null null " + expires);
        assertFalse(Files.exists(directory.resolve("take-release")));
        assertThrows(IOException.class, () -> update().accept(id + " 317 " + "A".repeat(40) + " " + "b".repeat(64) + " " + expires));
    }

    @Test
    void recordsAFailedLookupOfTheLatestRelease() throws Exception {
        // The first lookup for an id returns true and records a failed receipt with no release,
        // and a second call with the same id returns false.
        assertTrue(update().acceptLatest(id + " " + expires, HttpClient.newHttpClient()));
        assertEquals(new ApplianceSoftwareUpdate.Receipt(id, "failed", null, null), update().receipt());
        assertFalse(update().acceptLatest(id + " " + expires, HttpClient.newHttpClient()));
    }
}
