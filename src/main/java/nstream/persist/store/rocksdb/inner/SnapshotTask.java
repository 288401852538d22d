/*
 * Takes snapshots periodically as a blocking task on a Stage. An atomic state field moves between
 * IDLE, RUNNING, STOPPED and FAILED, so runs never overlap and stop() can wait for a snapshot in
 * progress. After a successful run the task re-arms its timer for the next interval. A
 * SnapshotException schedules a retry whose delay doubles each time, up to maxRetries. When the
 * retries run out, or another error occurs, the task becomes FAILED and cancels itself. stop()
 * takes one final snapshot unless the task has failed.
 */
package nstream.persist.store.rocksdb.inner;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.logging.Logger;

import nstream.persist.store.snapshot.SnapshotException;

import swim.concurrent.AbstractTask;
import swim.concurrent.Cont;

class SnapshotTask extends AbstractTask {

  private static final Logger LOG = Logger.getLogger(SnapshotTask.class.getName());

  private final SnapshotGenerator generator;
  private final long snapshotInterval;

  private final long initialRetryDelay;

  private final int maxRetries;

  /**
   * Number of retries since the last success; it is reset after each successful snapshot.
   */
  private int retryCounter;

  /**
   * Returns initialRetryDelay times 2 to the power of retryCounter, then counts the retry. With an
   * initial delay of 100 and a maximum of 3 retries, it returns 100, 200 and 400, and then -1.
   */
  private long retryDelay() {
    if (retryCounter == maxRetries) {
      return -1;
    }
    long delay = initialRetryDelay;
    for (int i = 0; i < retryCounter; i++) {
      delay *= 2;
    }
    retryCounter++;
    return delay;
  }

  SnapshotTask(SnapshotGenerator generator, long snapshotInterval, long initialRetryDelay, int maxRetries) {
    this.generator = generator;
    this.snapshotInterval = snapshotInterval;
    this.initialRetryDelay = initialRetryDelay;
    this.maxRetries = maxRetries;
    retryCounter = 0;
  }

  @Override
  public boolean taskWillBlock() {
    return true;
  }

  private static final int IDLE = 0;
  private static final int RUNNING = 1;
  private static final int STOPPED = 2;
  private static final int FAILED = 3;
  @SuppressWarnings({"FieldMayBeFinal", "unused"})
  private volatile int state = IDLE;

  @Override
  public void runTask() {
    LOG.fine("Running the snapshot task.");
    // Only an idle task runs. The reset to IDLE below is reached only on success or a scheduled
    // retry, so a failed task stays FAILED.
    if (STATE.compareAndSet(this, IDLE, RUNNING)) {
      try {
        LOG.info("Attempting to create a snapshot.");
        generator.generateSnapshot();
        retryCounter = 0;
        LOG.fine(() -> String.format("Scheduling the next snapshot after %d.", snapshotInterval));
        super.stage().setTimer(snapshotInterval, this::cue);
      } catch (SnapshotException e) {
        LOG.warning("Creating a snapshot failed.");
        long delay = retryDelay();
        // A delay of 0 also fails here, so an initial retry delay of 0 ends the task at the first
        // error, however many retries are allowed.
        if (delay <= 0) {
          STATE.set(this, FAILED);
          LOG.severe("Snapshot retry limit exceeded.");
          // Ensure the task is dropped so we don't keep trying.
          super.cancel();
          throw new SnapshotTaskException("Maximum number of snapshot retries exceeded.", e);
        } else {
          LOG.info(() -> String.format("Scheduling retrying the snapshot after %d.", delay));
          // Try again after the defined delay.
          super.stage().setTimer(delay, this::cue);
        }
      } catch (Throwable t) {
        STATE.set(this, FAILED);
        LOG.severe("Critical failure creating snapshot.");
        if (Cont.isNonFatal(t)) {
          // Ensure the task is dropped so we don't keep trying.
          super.cancel();
          throw new SnapshotTaskException("Unexpected error running snapshot.", t);
        } else {
          throw t;
        }
      }
      STATE.set(this, IDLE);
    } else {
      // A cue that arrives while a run is in progress is ignored.
      int s = STATE.get(this);
      if (s == FAILED || s == STOPPED) {
        // A retry waiting in the queue after closed.
        throw new SnapshotTaskException("Snapshot task run after termination.");
      }
    }
  }

  /**
   * Moves IDLE to STOPPED. If a snapshot is running, it spins until the run returns to IDLE or
   * ends in FAILED, so the final snapshot never overlaps a scheduled one.
   */
  public void stop() throws SnapshotException {
    LOG.fine("Stopping the snapshot task.");
    if (!STATE.compareAndSet(this, IDLE, STOPPED)) {
      while (true) {
        int prev = STATE.get(this);
        if (prev == STOPPED || prev == FAILED
            || STATE.compareAndSet(this, IDLE, STOPPED)) {
          break;
        }
        Thread.onSpinWait();
      }
    }
    if (STATE.get(this) != FAILED) {
      LOG.info("Creating the final snapshot.");
      generator.generateSnapshot();
    }
  }

  /**
   * The updater must name the volatile int field "state" exactly.
   */
  private static final AtomicIntegerFieldUpdater<SnapshotTask> STATE =
      AtomicIntegerFieldUpdater.newUpdater(SnapshotTask.class, "state");
}
