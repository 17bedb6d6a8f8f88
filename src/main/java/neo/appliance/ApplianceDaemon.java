/*
 * Wires the appliance's optional parts (HTTPS gateway, website, mail hosting, local model, email
 * worker) to the cloud connection and runs their background loops on one virtual-thread executor.
 * The constructor announces which features exist, registers a policy callback that turns the
 * gateway on or off and passes policy to the website and model, and registers a supplier that
 * builds the live service status on demand. close stops everything once and releases any thread
 * blocked in awaitShutdown.
 */
package neo.appliance;

import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApplianceDaemon implements AutoCloseable {

   private static final Logger LOG = LoggerFactory.getLogger(ApplianceDaemon.class);

   /**
    * One virtual thread per submitted task; shutdownNow in close interrupts all of them, including
    * the email worker and the cloud loops.
    */
   private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();
   private final ApplianceHttpsServer gateway;
   /**
    * Set once by close; configureClient checks it so a late policy update cannot restart the
    * gateway after shutdown.
    */
   private final AtomicBoolean closed = new AtomicBoolean();
   /**
    * Completed only by close, so awaitShutdown blocks until close has run.
    */
   private final CompletableFuture<Void> stopped = new CompletableFuture<>();

   ApplianceDaemon(ApplianceCloud cloud, ApplianceSiteContent site, Runnable emailWorker,
                   ApplianceMailHostingWorker mailHosting, ApplianceHttpsServer gateway,
                   ApplianceWebsite website, ApplianceModelService model) {
      this.gateway = gateway;
      // A feature is announced only when its component was supplied, and the website's optional
      // features also need the website's own support checks to pass.
      var installed = EnumSet.noneOf(ApplianceCloud.Feature.class);
      if (gateway != null) installed.add(ApplianceCloud.Feature.CLIENT_ACCESS);
      if (website != null) {
         installed.add(ApplianceCloud.Feature.LAN_WEBSITE);
         if (website.supportsGateway()) installed.add(ApplianceCloud.Feature.MCP_GATEWAY);
      }
      if (website != null && website.supportsExtension()) installed.add(ApplianceCloud.Feature.CLAUDE_EXTENSION);
      if (mailHosting != null) installed.add(ApplianceCloud.Feature.LOCAL_EMAIL);
      if (model != null) installed.add(ApplianceCloud.Feature.LOCAL_LLM);
      // Policy updates go through this callback: the gateway follows the CLIENT service flag, and
      // the model receives the EMAIL flag, the manual-selection flag (a null value counts as
      // false) and the chosen model.
      cloud.configureServices(false, installed, policy -> {
         configureClient(policy.enabled(ApplianceServicePolicy.Service.CLIENT));
         if (website != null) website.configure(policy);
         if (model != null) model.configure(
               policy.enabled(ApplianceServicePolicy.Service.EMAIL),
               Boolean.TRUE.equals(policy.manualModelSelection()),
               policy.model());
      });
      // Declared before the status supplier because that lambda reads this future to report
      // whether the email worker is still running.
      Future<?> email = emailWorker == null ? null : workers.submit(emailWorker);
      // Status is computed each time the supplier is called, so it reflects current component
      // state rather than the state at construction.
      cloud.reportServices(() -> {
         var siteActive = website != null && website.pageAvailable();
         return new ApplianceCloud.Services(
               gateway != null && gateway.active(),
               gateway != null && gateway.active(),
               siteActive,
               email != null && !email.isDone()
                     && cloud.serviceEnabled(ApplianceServicePolicy.Service.EMAIL),
               mailHosting != null && mailHosting.active(),
               siteActive ? website.port() : null,
               website != null && website.extensionAvailable(),
               website != null && website.gatewayActive(),
               model == null ? null : model.activeModel(),
               gateway != null && gateway.active() ? gateway.port() : null,
               model == null ? null : model.observation());
      });
      workers.submit(cloud::observeDns);
      workers.submit(() -> cloud.maintainRegistration(site, website));
      workers.submit(cloud::maintainControl);
      if (mailHosting != null) workers.submit(mailHosting);
   }

   /**
    * Synchronized with close, so a gateway start can never interleave with shutdown; with no
    * gateway configured, policy changes are ignored.
    */
   private synchronized void configureClient(boolean enabled) {
      if (closed.get() || gateway == null) return;
      if (!enabled) {
         gateway.close();
         return;
      }
      try {
         gateway.start();
      } catch (RuntimeException failure) {
         gateway.close();
         LOG.warn("Start Appliance HTTPS listener fails [outcome=retry]", failure);
      }
   }

   void awaitShutdown() {
      stopped.join();
   }

   @Override
   public synchronized void close() {
      // Only the first call proceeds; later calls return at once, so close is safe to call
      // repeatedly.
      if (!closed.compareAndSet(false, true)) return;
      LOG.info("Stop Nilo Appliance");
      if (gateway != null) gateway.close();
      workers.shutdownNow();
      stopped.complete(null);
   }
}
