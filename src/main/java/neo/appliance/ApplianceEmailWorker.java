/*
 * Polls for one email job at a time while the email service is enabled and the model is ready. It
 * runs each job through ApplianceEmailTurn within a time budget and reports the result. With no
 * job it waits 4 seconds, and any IOException or RuntimeException waits 20 seconds before the next
 * claim. Interruption ends the loop with the interrupt flag restored.
 */
package neo.appliance;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Claims one Exchange-assigned mailbox reasoning turn at a time and returns
/// the model completion as JSON.
final class ApplianceEmailWorker implements Runnable {
   private static final Logger LOG = LoggerFactory.getLogger(ApplianceEmailWorker.class);
   private static final Duration IDLE_DELAY = Duration.ofSeconds(4);
   private static final Duration RETRY_DELAY = Duration.ofSeconds(20);
   /**
    * Milliseconds held back from each assignment budget for reporting the result.
    */
   private static final long RESULT_RESERVE_MS = 9_000;

   private final ApplianceCloud cloud;
   private final ApplianceModelService model;

   ApplianceEmailWorker(ApplianceCloud cloud, ApplianceModelService model) {
      this.cloud = cloud;
      this.model = model;
   }

   @Override
   public void run() {
      try {
         while (!Thread.currentThread().isInterrupted()) {
            try {
               // Taken before the claim, so claim time counts against the job's budget.
               var started = System.nanoTime();
               var job = !cloud.serviceEnabled(ApplianceServicePolicy.Service.EMAIL)
                     || !model.modelReady() ? null : cloud.claimEmail();
               if (job == null) {
                  Thread.sleep(IDLE_DELAY);
               } else {
                  execute(job, started);
               }
            } catch (IOException | RuntimeException e) {
               LOG.debug("Exchange Appliance email work fails [outcome=retry-claim]", e);
               Thread.sleep(RETRY_DELAY);
            }
         }
      } catch (InterruptedException ignored) {
         Thread.currentThread().interrupt();
      }
   }

   /**
    * The deadline is the claim start plus the budget minus the reserve. A failed inference is
    * reported with a null response rather than thrown. completeEmail is retried once, and a second
    * failure is thrown with the first suppressed, so run logs it and waits.
    */
   private void execute(ApplianceCloud.EmailAssignment job, long started)
         throws IOException, InterruptedException {
      var budgetMs = inferenceBudgetMs(job.budgetMs());
      var deadline = started + TimeUnit.MILLISECONDS.toNanos(budgetMs);
      var inferenceStarted = System.nanoTime();
      String response;
      try {
         response = model.withModel(deadline,
               turns -> ApplianceEmailTurn.execute(job.prompt(), turns)).toString();
         LOG.debug("Run Appliance email turn [job={}, attempt={}, budgetMs={}, durationMs={}, outcome=completed]",
               job.id(), job.attempt(), budgetMs,
               TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - inferenceStarted));
      } catch (IOException | RuntimeException failure) {
         LOG.debug("Run Appliance email turn [job={}, attempt={}, budgetMs={}, durationMs={}, outcome=failed]",
               job.id(), job.attempt(), budgetMs,
               TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - inferenceStarted), failure);
         response = null;
      }
      try {
         cloud.completeEmail(job, response);
      } catch (IOException first) {
         try {
            cloud.completeEmail(job, response);
         } catch (IOException second) {
            second.addSuppressed(first);
            throw second;
         }
      }
   }

   /**
    * Subtracts the reserve and never goes negative: 30000 gives 21000, and any value up to 9000
    * gives 0.
    */
   static long inferenceBudgetMs(long assignmentBudgetMs) {
      return Math.max(assignmentBudgetMs, RESULT_RESERVE_MS) - RESULT_RESERVE_MS;
   }
}
