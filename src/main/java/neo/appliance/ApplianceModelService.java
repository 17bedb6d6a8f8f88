/*
 * Keeps a local Metal inference process running on a model chosen by a policy command or, without
 * one, by a signed release channel, the cached selection or a bootstrap artifact. configure
 * enables the work and starts a single background thread that runs refresh every fifteen minutes.
 * refresh first restores a cached model if none is alive, then downloads a candidate and swaps it
 * in through replace. replace confirms the new selection in the store and rolls back to the old
 * model on failure. Status for commanded models is published as an Observation, and withModel
 * lends the live process under the lock that guards starting and stopping it.
 */
package neo.appliance;

import com.google.gson.JsonObject;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApplianceModelService implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceModelService.class);
    private final ApplianceModelStore store;
    private final Path executable, socket;
    private final String channel, signingKey;
    private final Capabilities capabilities = capabilities();
    /**
     * Null unless email is enabled and the command names a model; report compares against it to
     * drop stale progress.
     */
    private volatile ApplianceServicePolicy.ModelCommand requested;
    private volatile boolean manualModelSelection;
    /**
     * Last published status; reset to a capabilities-only value whenever the request or the manual
     * flag changes.
     */
    private volatile Observation outcome;
    /**
     * A single daemon thread, so scheduled and on-demand refreshes never overlap.
     */
    private final ScheduledExecutorService updates = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().daemon().name("appliance-model-updates").factory());
    private volatile MetalModelProcess active;
    /**
     * Cached current/previous pair, read lazily in restore and replaced only after the store
     * confirms a new one.
     */
    private ApplianceModelStore.Selection selection;
    /**
     * Artifact that failed to start or was rolled back from; automatic refresh will not pick it
     * again.
     */
    private ApplianceModelStore.Artifact rejected;
    private volatile boolean closed;
    /**
     * Non-null exactly while updates are enabled; report and restore do nothing without it.
     */
    private ScheduledFuture<?> refreshTask;
    /**
     * Model files and the process socket both live under the models subdirectory of state.
     */
    ApplianceModelService(Path state, Path executable, String channel, String signingKey) {
        store = new ApplianceModelStore(state.resolve("models")); this.executable = executable;
        socket = state.resolve("models").resolve("metal.sock");
        this.channel = channel; this.signingKey = signingKey;
        outcome = new Observation(capabilities, null, null, null);
    }
    synchronized void configure(boolean emailEnabled, boolean manual, ApplianceServicePolicy.ModelCommand command) {
        if (closed) return;
        // The command is ignored unless email is enabled and it carries a model.
        ApplianceServicePolicy.ModelCommand next = emailEnabled && command != null && command.model() != null ? command : null;
        boolean changed = manual != manualModelSelection || !Objects.equals(next, requested);
        manualModelSelection = manual;
        if (changed) { requested = next; outcome = new Observation(capabilities, null, null, null); }
        if (emailEnabled && refreshTask == null) {
            // Schedule before the initial repair so later changes can trigger an immediate refresh.
            refreshTask = updates.scheduleWithFixedDelay(this::refresh, 0, 15, TimeUnit.MINUTES);
        } else if (emailEnabled && changed) {
            // A change while enabled queues an extra refresh, which runs on the single thread
            // after any refresh already in progress.
            updates.execute(this::refresh);
        } else if (!emailEnabled && refreshTask != null) {
            // Disabling interrupts a running refresh and clears refreshTask, so that refresh's
            // later reports are discarded; the model is then stopped.
            refreshTask.cancel(true); refreshTask = null; stop(); outcome = new Observation(capabilities, null, null, null);
        }
    }
    record Capabilities(String runtime, long maxBytes, int minContextTokens, int maxContextTokens, int minProbeTokens, int maxProbeTokens, List<ApplianceServicePolicy.Reasoning> reasoningModes) {}
    enum Status { DOWNLOADING, CHECKING, ACTIVE, FAILED }
    record Observation(Capabilities capabilities, UUID revision, Status status, ApplianceServicePolicy.Reasoning activeReasoning) {}
    /**
     * Combines the last reported status with the reasoning mode of the process, if it is still
     * alive.
     */
    Observation observation() {
        Observation observed = outcome; MetalModelProcess model = active;
        ApplianceServicePolicy.Reasoning reasoning = model != null && model.isAlive() ? model.reasoning() : null;
        return new Observation(observed.capabilities(), observed.revision(), observed.status(), reasoning);
    }
    private static Capabilities capabilities() {
        // Model weights may use three quarters of physical memory, capped at 128 GiB.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof
                OperatingSystemMXBean memory) {
            long total = memory.getTotalMemorySize(); if (total <= 0) return null;
            // total - total/4 keeps three quarters, so 32 GiB of memory allows 24 GiB of weights.
            return new Capabilities(ApplianceModelStore.RUNTIME_BUILD, Math.min(total - total/4, ApplianceModelStore.MAX_MODEL_BYTES), ApplianceModelStore.MIN_CONTEXT_TOKENS, ApplianceModelStore.MAX_CONTEXT_TOKENS, ApplianceModelStore.MIN_PROBE_TOKENS, ApplianceModelStore.MAX_PROBE_TOKENS, List.of(ApplianceServicePolicy.Reasoning.values()));
        }
        // Without the extended MXBean there is no memory figure, and null capabilities make
        // checkHardwareLimit reject every artifact.
        return null;
    }
    private void checkHardwareLimit(ApplianceModelStore.Artifact artifact) throws IOException {
        if (capabilities == null || artifact.bytes() > capabilities.maxBytes()) throw new IOException("Appliance model exceeds the available hardware limit");
    }
    /**
     * A false result tells refresh to stop: the service is closed or disabled, the thread is
     * interrupted, or the command was superseded. Automatic refreshes (null command) publish
     * nothing but still continue.
     */
    private synchronized boolean report(ApplianceServicePolicy.ModelCommand command, Status status) {
        if (closed || refreshTask == null || Thread.currentThread().isInterrupted() || !Objects.equals(command, requested)) return false;
        if (command != null) outcome = new Observation(capabilities, command.revision(), status, null);
        return true;
    }
    // The lease keeps turns from being used after the workflow returns or from another thread.
    synchronized <T> T withModel(long deadline, Workflow<T> workflow) throws IOException {
        // The whole workflow runs holding the service lock, so restore, replace and close cannot
        // stop or swap this process mid-workflow.
        if (!modelReady()) throw new IOException("Appliance Metal model is unavailable");
        Thread owner = Thread.currentThread(); MetalModelProcess model = active;
        AtomicBoolean lease = new AtomicBoolean(true);
        try {
            return workflow.run(request -> {
                if (Thread.currentThread() != owner || !lease.get()) throw new IOException("Appliance model workflow has ended or changed threads");
                // Less than a whole second left truncates to zero and counts as expired.
                long remaining = TimeUnit.NANOSECONDS.toSeconds(deadline - System.nanoTime());
                if (remaining <= 0) throw new IOException("Appliance model workflow ran out of time");
                // Each turn gets the whole seconds left as its timeout; toIntExact throws if that
                // exceeds the int range.
                return model.complete(request, Math.toIntExact(remaining));
            });
        } finally { lease.set(false); }
    }
    @FunctionalInterface interface Workflow<T> { T run(Turns turns) throws IOException; }
    @FunctionalInterface interface Turns { JsonObject complete(JsonObject request) throws IOException; }
    /**
     * Runs on the updates thread; command is read once, so a whole pass works against one request
     * even if configure changes it.
     */
    private void refresh() {
        ApplianceServicePolicy.ModelCommand command = requested;
        try {
            restore();
            if (Thread.currentThread().isInterrupted()) return;
            Observation observed = outcome;
            // A commanded revision that has already failed is not retried until the command
            // changes.
            if (command != null && command.revision().equals(observed.revision()) && observed.status() == Status.FAILED) return;
            // In manual mode without a command, the running model is left alone.
            if (command == null && manualModelSelection) return;
            ApplianceModelStore.Artifact candidate = command == null ? desired() : command.model().artifact();
            // An automatic candidate equal to the rejected artifact is skipped; a command can
            // still force it.
            if (candidate == null || (command == null && candidate.equals(rejected))) return;
            // Commanded and automatic candidates alike must fit the hardware limit.
            checkHardwareLimit(candidate);
            // If the candidate is already serving, only the status is published.
            if (candidate.equals(selection.current()) && modelReady()) { report(command, Status.ACTIVE); return; }
            // Stops before downloading if the command was superseded or the service disabled.
            if (!report(command, Status.DOWNLOADING)) return;
            Path weights = store.prepare(candidate);
            if (replace(command, candidate, weights)) {
                // After a successful swap the store is told which selection to keep; a cleanup
                // failure leaves the new model running.
                try { store.retain(selection); }
                catch (IOException failure) { LOG.warn("Remove inactive Appliance weights fails [model={}, outcome=keep_active]", candidate.version(), failure); }
            }
        } catch (InterruptedException _) { Thread.currentThread().interrupt(); }
        // Runtime failures are reported too, so they do not end the scheduled refresh.
        catch (Exception failure) { report(command, Status.FAILED); LOG.warn("Refresh Appliance model fails [modelReady={}, requestRevision={}, retryAutomatically={}]", modelReady(), command == null ? null : command.revision(), command == null, failure); }
    }
    private ApplianceModelStore.Artifact desired() throws IOException, InterruptedException {
        // A configured channel needs both channel and key. A missing one throws inside the try
        // and, like any release failure, is logged and falls through; interruption is rethrown so
        // shutdown ends the pass.
        if (channel != null || signingKey != null) { try { return store.advertised(URI.create(Objects.requireNonNull(channel)), ApplianceModelStore.releaseKey(Objects.requireNonNull(signingKey))); } catch (InterruptedException interrupted) { throw interrupted; } catch (Exception failure) { LOG.warn("Read signed Appliance model release fails [retryMinutes=15]", failure); } }
        // Keep a healthy server serving if the release endpoint is unavailable.
        if (modelReady()) return null;
        // With no release and no live model, the cached current artifact is restarted, or the
        // bootstrap artifact when nothing is cached.
        return selection.current() == null ? ApplianceModelStore.bootstrap() : selection.current();
    }
    private synchronized void restore() throws InterruptedException {
        // Nothing to recover while a model is alive, or once the service is closed or disabled.
        if (closed || Thread.currentThread().isInterrupted() || refreshTask == null || modelReady()) return;
        stop();
        if (selection == null) {
            // The selection is read once; an unreadable or null one becomes an empty selection, so
            // refresh can still choose a model.
            try { selection = Objects.requireNonNull(store.selection()); }
            catch (IOException | RuntimeException failure) { LOG.warn("Read cached Appliance model selection fails", failure); selection = new ApplianceModelStore.Selection(null, null); }
        }
        // Recovery uses the locally cached selection: current first, then previous.
        if (selection.current() != null) {
            try { active = startCached(selection.current()); return; }
            catch (IOException failure) { LOG.warn("Restore current Appliance model fails [version={}]", selection.current().version(), failure); }
        }
        if (selection.previous() != null) {
            try {
                active = startCached(selection.previous());
                // Falling back promotes previous to current with no rollback target, and the
                // failed current becomes rejected so automatic refresh does not reinstall it.
                ApplianceModelStore.Selection restored = new ApplianceModelStore.Selection(selection.previous(), null);
                store.confirm(restored); rejected = selection.current(); selection = restored;
            } catch (IOException failure) { LOG.warn("Restore previous Appliance model fails [version={}]", selection.previous().version(), failure); }
        }
    }
    private synchronized boolean replace(ApplianceServicePolicy.ModelCommand command, ApplianceModelStore.Artifact candidate, Path weights) throws IOException, InterruptedException {
        // Checked again under the lock, because configure may have changed the request while the
        // weights were downloading.
        if (!report(command, Status.CHECKING)) return false;
        stop();
        ApplianceModelStore.Artifact old = selection.current();
        // Reinstalling the current artifact keeps the existing previous selection as the rollback target.
        ApplianceModelStore.Artifact previous = candidate.equals(old) ? selection.previous() : old;
        try {
            MetalModelProcess replacement = MetalModelProcess.start(executable, weights, socket, candidate);
            // Example: with current A and previous B, installing C confirms (C, A), while
            // reinstalling A confirms (A, B).
            ApplianceModelStore.Selection confirmed = new ApplianceModelStore.Selection(candidate, previous);
            // If the new selection cannot be recorded, the started process is closed so an
            // unconfirmed model is not left running.
            try { store.confirm(confirmed); } catch (IOException | RuntimeException failure) { replacement.close(); throw failure; }
            selection = confirmed; active = replacement; report(command, Status.ACTIVE);
            LOG.info("Activate Appliance model [provider=llama.cpp-metal, model={}]", candidate.version()); return true;
        } catch (IOException failure) {
            // On failure the old artifact is restarted unless it was the candidate itself, and the
            // candidate becomes rejected only if that restart succeeds.
            stop();
            if (old != null && !candidate.equals(old)) {
                try { active = startCached(old); rejected = candidate; }
                catch (IOException rollback) { failure.addSuppressed(rollback); }
            }
            throw failure;
        }
    }
    private MetalModelProcess startCached(ApplianceModelStore.Artifact artifact) throws IOException, InterruptedException {
        return MetalModelProcess.start(executable, store.cached(artifact), socket, artifact);
    }
    /**
     * Reads active once; a closed service or a dead process counts as not ready, which is what
     * makes restore attempt recovery.
     */
    boolean modelReady() { MetalModelProcess model = active; return !closed && model != null && model.isAlive(); }
    // The version served by the running local inference process, if any.
    String activeModel() { MetalModelProcess model = active; return !closed && model != null && model.isAlive() ? model.modelVersion() : null; }
    /**
     * Clears active before closing the process, so readers see no model while it shuts down.
     */
    private void stop() { MetalModelProcess model = active; active = null; if (model != null) model.close(); }
    @Override public void close() {
        // shutdownNow interrupts a running refresh and cancels future runs; the lock then waits
        // for any synchronized step in progress before marking the service closed and stopping the
        // model.
        updates.shutdownNow();
        synchronized (this) { closed = true; stop(); }
    }
}
