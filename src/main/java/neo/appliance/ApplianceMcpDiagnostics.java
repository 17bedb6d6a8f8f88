/*
 * Records up to twenty MCP calls of three kinds into a JSON state file, and sets the log level of
 * the gateway's logger category on command. configure arms a capture under an id supplied by the
 * caller. begin appends a call marked INTERRUPTED and persists it before dispatch, and finish
 * overwrites that entry with the real outcome and duration. report hands the capture out only once
 * it is full and idle, and acknowledge deletes it. State changes go through save, which updates
 * the in-memory copy only after the file write succeeds.
 */
package neo.appliance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggerConfiguration;
import org.springframework.boot.logging.LoggingSystem;

final class ApplianceMcpDiagnostics {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceMcpDiagnostics.class);
    private static final String CATEGORY = ApplianceMcpGateway.class.getName();
    private static final int LIMIT = 20;
    private static final Set<String> METHODS = Set.of("tools/call", "prompts/get", "resources/read");
    private final Path file;
    private final LoggingSystem logging = LoggingSystem.get(ApplianceMcpDiagnostics.class.getClassLoader());
    /**
     * Level configured for the category at construction, or null; it is put back when configure
     * receives no command at all.
     */
    private final LogLevel defaultLevel;
    /**
     * A null id means no capture; calls holds at most LIMIT entries in sequence order.
     */
    private Stored stored = new Stored(null, List.of());
    /**
     * armed is the id new calls are recorded under, null when capture is off; acknowledged marks
     * an id whose file could not be deleted.
     */
    private UUID armed, acknowledged;
    private int running;
    private LogLevel level;
    /**
     * Set when the saved file could not be read; it blocks arming until a command without a
     * capture id clears it.
     */
    private boolean failedRestore;
    ApplianceMcpDiagnostics(Path file) {
        this.file = file;
        LoggerConfiguration configured = logging.getLoggerConfiguration(CATEGORY);
        defaultLevel = configured == null ? null : configured.getConfiguredLevel();
        if (file == null || !Files.exists(file)) return;
        try {
            Stored saved = ManagementProtocol.JSON.fromJson(Files.readString(file), Stored.class);
            // A state with no id or more than LIMIT calls counts as corrupt, and the IOException
            // sends it to the same catch as read and parse failures.
            if (saved == null || saved.id() == null || saved.calls() == null || saved.calls().size() > LIMIT) throw new IOException("Invalid MCP capture state");
            stored = saved;
        } catch (IOException | RuntimeException failure) { LOG.warn("Restore MCP capture fails [outcome=await_new_capture, failure={}]", failure.getClass().getSimpleName()); failedRestore = true; }
    }
    synchronized void configure(Command command) {
        LogLevel desired = command == null ? null : command.level();
        // A command with a null level passes null to the logging system, while no command at all
        // restores defaultLevel; level holds the last desired value, so repeated commands skip the
        // call.
        if (desired != level) { logging.setLogLevel(CATEGORY, command == null ? defaultLevel : desired); LOG.info("Apply Appliance MCP log level [level={}]", desired == null ? "local_default" : desired); level = desired; }
        UUID requested = command == null ? null : command.captureId();
        // Dropping the capture id disarms capture, clears a failed restore and acknowledges any
        // stored capture, which deletes its file.
        if (requested == null) { armed = null; failedRestore = false; if (stored.id() != null) acknowledge(stored.id()); return; }
        if (failedRestore) return;
        // Sending the same id again keeps the stored calls; only a new id starts an empty capture
        // and resets the running count.
        if (!requested.equals(stored.id())) {
            // Persist the id before admitting traffic so every subsequent change remains attributable.
            if (!save(new Stored(requested, List.of()))) return;
            running = 0;
            LOG.info("Arm Appliance MCP call capture [captureId={}, limit={}]", requested, LIMIT);
        }
        armed = requested;
    }
    synchronized Slot begin(String method) {
        // A null result means the call runs unrecorded: capture is off, LIMIT calls are already
        // stored, or the method is not in METHODS.
        if (armed == null || stored.calls().size() >= LIMIT || !METHODS.contains(method)) return null;
        ArrayList<Call> calls = new ArrayList<>(stored.calls()); Instant started = Instant.now();
        // Sequence numbers start at 1: with three calls stored, the new call gets sequence 4 and
        // its Slot gets index 3.
        calls.add(new Call(calls.size()+1, started.toString(), method, null, null, "INTERRUPTED", 0));
        // A daemon stop or crash after dispatch leaves the call recorded as interrupted.
        if (!save(new Stored(armed, List.copyOf(calls)))) return null;
        running++; return new Slot(armed, calls.size()-1, System.nanoTime());
    }
    synchronized void finish(Slot slot, String sidecar, String name, String outcome) {
        // A slot from a capture that has since been replaced or acknowledged no longer matches
        // stored.id and is dropped.
        if (slot == null || !slot.id().equals(stored.id())) return;
        ArrayList<Call> calls = new ArrayList<>(stored.calls()); Call old = calls.get(slot.index());
        // Duration is measured from the Slot's monotonic start and capped at 600000 ms, so a
        // twelve-minute call records 600000.
        calls.set(slot.index(), new Call(old.sequence(), old.startedAt(), old.method(), sidecar, name, outcome, Math.min(600_000, TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-slot.started()))));
        // running drops even when the save fails, in which case the entry stays INTERRUPTED both
        // on disk and in memory.
        save(new Stored(stored.id(), List.copyOf(calls))); running--;
        if (calls.size() == LIMIT && running == 0) LOG.info("Finish Appliance MCP call capture [captureId={}]", slot.id());
    }
    /**
     * Returns null unless the capture is full, no call is in flight and its id has not been
     * acknowledged.
     */
    synchronized Report report() { return stored.id() != null && !stored.id().equals(acknowledged) && stored.calls().size() == LIMIT && running == 0 ? new Report(stored.id(), stored.calls()) : null; }
    /**
     * Ids other than the stored capture are ignored. If deletion fails, the calls stay but the id
     * is remembered, so report stops returning them.
     */
    synchronized void acknowledge(UUID id) {
        if (!id.equals(stored.id())) return;
        try { if (file != null) Files.deleteIfExists(file); stored = new Stored(null, List.of()); armed = null; }
        catch (IOException failure) { acknowledged = id; LOG.warn("Remove acknowledged MCP capture fails [captureId={}, failure={}]", id, failure.getClass().getSimpleName()); }
    }
    private boolean save(Stored next) {
        // stored changes only after the write succeeds; with a null file the capture lives in
        // memory only.
        try { if (file != null) ApplianceState.write(file, ManagementProtocol.JSON.toJson(next).getBytes(StandardCharsets.UTF_8)); stored = next; return true; }
        catch (IOException failure) { LOG.warn("Save Appliance MCP capture fails [captureId={}, failure={}]", next.id(), failure.getClass().getSimpleName()); return false; }
    }
    record Command(LogLevel level, UUID captureId) {}
    record Slot(UUID id, int index, long started) {}
    record Report(UUID id, List<Call> calls) {}
    record Call(int sequence, String startedAt, String method, String sidecar, String name, String outcome, long durationMs) {}
    private record Stored(UUID id, List<Call> calls) {}
}
