/*
 * Tests stores opened with snapshots enabled, pushing to a file: root under the temporary folder
 * and running on a two-thread stage that is shut down after each test. Snapshots are taken by
 * timers on that stage, not by the test's own calls, so the test polls the file system until the
 * expected number of folders appears. The remote folder is shared by every store in a test, which
 * lets a store on a new path restore what another pushed.
 */
package nstream.persist.store.rocksdb.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import nstream.persist.api.kv.KvStoreApi;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import swim.concurrent.ExecutorStage;
import swim.structure.Record;

class SnapshotStoreTest {

  @TempDir
  Path dir;

  private final ExecutorStage stage = new ExecutorStage(2);

  @AfterEach
  void shutdown() throws InterruptedException {
    stage.shutdown();
  }

  /**
   * Snapshot configuration for work path dir/path; every store built from it shares the remote
   * folder dir/remote.
   */
  private Record config(String path, long interval) {
    return Record.create().slot("enableSnapshots", true).slot("path", dir.resolve(path).toString())
        .slot("remoteSnapshotsRoot", dir.resolve("remote").toUri().toString())
        .slot("snapshotInterval", interval);
  }

  /**
   * Gives -1 when the folder cannot be listed, for example before it exists, so the waits keep
   * polling instead of failing.
   */
  private static long count(Path folder) {
    try (var entries = Files.list(folder)) {
      return entries.count();
    } catch (IOException e) {
      return -1L;
    }
  }

  /**
   * Polls up to 200 times at 50 ms, about ten seconds, then checks once more so a condition never
   * met fails the test.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50L);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  void snapshotsArePushedPeriodicallyAndRestoredOnANewPath() throws Exception {
    final Path remote = dir.resolve("remote");
    try (KvStoreApi store = Stores.open(config("a", 50L).slot("keepHistory", 1L), stage)) {
      Stores.put(store, store.laneId("/node", "value"), "saved");
      // Waits for at least two pushes; with keepHistory 1 only one local checkpoint must remain
      // after close.
      await(() -> count(remote) >= 2L);
    }
    assertEquals(1L, count(dir.resolve("a/checkpoints")));
    // Work path b starts empty and has to restore the value from the remote folder; reopening a
    // must show the value as well.
    try (KvStoreApi store = Stores.open(config("b", 60000L), stage)) {
      assertEquals("saved", Stores.get(store, store.laneId("/node", "value")));
    }
    try (KvStoreApi store = Stores.open(config("a", 60000L), stage)) {
      assertEquals("saved", Stores.get(store, store.laneId("/node", "value")));
    }
  }

  @Test
  void failedSnapshotsAreRetriedThenGivenUp() throws Exception {
    final Path remote = dir.resolve("remote");
    final Path checkpoints = dir.resolve("a/checkpoints");
    try (KvStoreApi store = Stores.open(
        config("a", 200L).slot("initialRetryDelay", 20L).slot("maxRetries", 2L), stage)) {
      // With a file in place of the remote root, every push fails; each attempt leaves its
      // checkpoint behind.
      Files.delete(remote);
      Files.createFile(remote);
      // With maxRetries 2 the first attempt and two retries leave three checkpoints; the extra
      // half second shows that no fourth attempt follows.
      await(() -> count(checkpoints) == 3L);
      Thread.sleep(500L);
      assertEquals(3L, count(checkpoints));
      // The root is put back as an empty directory before close and is still empty afterwards, so
      // closing after the task gave up pushes no final snapshot.
      Files.delete(remote);
      Files.createDirectory(remote);
    }
    assertEquals(0L, count(remote));
  }

}
