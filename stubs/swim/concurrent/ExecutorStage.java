// Stand-in for the host's scheduling library (not served by any registry here).
package swim.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A stage on a scheduled thread pool. What a task or timer throws is logged, not rethrown.
 */
public class ExecutorStage implements Stage {

  private static final Logger LOG = Logger.getLogger(ExecutorStage.class.getName());

  private final ScheduledExecutorService executor;

  public ExecutorStage(int threads) {
    this.executor = Executors.newScheduledThreadPool(threads);
  }

  @Override
  public TaskRef task(AbstractTask task) {
    task.bind(this);
    return task;
  }

  @Override
  public void setTimer(long delay, Runnable timer) {
    executor.schedule(() -> guarded(timer), delay, TimeUnit.MILLISECONDS);
  }

  void run(AbstractTask task) {
    executor.execute(() -> guarded(task::runTask));
  }

  private static void guarded(Runnable action) {
    try {
      action.run();
    } catch (Throwable t) {
      LOG.log(Level.SEVERE, "A task failed.", t);
    }
  }

  /**
   * Drops pending timers and waits for running tasks to end.
   */
  public void shutdown() throws InterruptedException {
    executor.shutdownNow();
    executor.awaitTermination(1, TimeUnit.MINUTES);
  }

}
