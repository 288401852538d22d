/*
 * Tests SnapshotTask's retry and back-off rules with a stage that records timer delays instead of
 * firing them, so each runTask call is one attempt driven by the test. The snapshot action counts
 * its calls and fails while failuresToCome is positive. Each task gets a delay of 1000 after a
 * success, 100 for the first retry, and a retry limit set per test.
 */
package nstream.persist.store.rocksdb.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import nstream.persist.store.snapshot.SnapshotException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import swim.concurrent.ExecutorStage;

class SnapshotTaskTest {

  /**
   * Records the delays of timers instead of firing them.
   */
  private static final class TimerStage extends ExecutorStage {

    final List<Long> delays = new ArrayList<>();

    TimerStage() {
      super(1);
    }

    @Override
    public void setTimer(long delay, Runnable timer) {
      // Only the delay is kept and the timer is dropped, so nothing runs unless the test calls
      // runTask.
      delays.add(delay);
    }

  }

  private final TimerStage stage = new TimerStage();
  private int calls = 0;
  private int failuresToCome = 0;

  @AfterEach
  void shutdown() throws InterruptedException {
    stage.shutdown();
  }

  private SnapshotTask task(int maxRetries) {
    final SnapshotTask task = new SnapshotTask(() -> {
      calls++;
      // Post-decrement: with failuresToCome at 1 the first call fails and leaves 0, and the next
      // call succeeds.
      if (failuresToCome-- > 0) {
        throw new SnapshotException("Failing on purpose.");
      }
    }, 1000L, 100L, maxRetries);
    stage.task(task);
    return task;
  }

  @Test
  void retriesWithDoublingDelaysThenFailsForGood() throws Exception {
    failuresToCome = Integer.MAX_VALUE;
    final SnapshotTask task = task(3);
    // Three failures schedule retries at 100, 200 and 400; the fourth exceeds the limit of 3 and
    // throws SnapshotTaskException without a timer. The fifth run throws without calling the
    // action, and stop then takes no final snapshot.
    for (int i = 0; i < 3; i++) {
      task.runTask();
    }
    assertEquals(List.of(100L, 200L, 400L), stage.delays);
    assertThrows(SnapshotTaskException.class, task::runTask);
    assertThrows(SnapshotTaskException.class, task::runTask);
    assertEquals(4, calls);
    task.stop();
    assertEquals(4, calls);
    assertEquals(3, stage.delays.size());
  }

  @Test
  void aSuccessResetsTheBackOffAndStopTakesTheFinalSnapshot() throws Exception {
    // Limit 1: a failure schedules 100, the success that follows schedules 1000, and the next
    // failure starts again at 100 rather than 200; stop then calls the action a fourth time.
    failuresToCome = 1;
    final SnapshotTask task = task(1);
    task.runTask();
    task.runTask();
    failuresToCome = 1;
    task.runTask();
    assertEquals(List.of(100L, 1000L, 100L), stage.delays);
    task.stop();
    assertEquals(4, calls);
  }

}
