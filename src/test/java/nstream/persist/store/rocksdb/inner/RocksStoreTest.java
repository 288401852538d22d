/*
 * Tests lane numbering, whole-value reads and batch writes on stores opened in a temporary folder.
 * Lane ids are expected to start at 0 in the order pairs are first requested, stay the same for
 * repeated requests, survive reopening and be agreed on by concurrent callers. Value reads must
 * return the whole value whatever buffer is passed, and a batch must write long keys and values
 * and refuse reuse after commit.
 */
package nstream.persist.store.rocksdb.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.KvStoreApi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RocksStoreTest {

  @TempDir
  Path dir;

  @Test
  void laneIdsAreNumberedInOrderAndStable() throws Exception {
    try (KvStoreApi store = Stores.open(dir)) {
      // Ids follow first-request order of the node and lane pair: (/a, x) is 0, (/a, y) is 1, (/b,
      // x) is 2, and asking for (/a, y) again gives 1 without using up an id.
      assertEquals(0L, store.laneId("/a", "x"));
      assertEquals(1L, store.laneId("/a", "y"));
      assertEquals(2L, store.laneId("/b", "x"));
      assertEquals(1L, store.laneId("/a", "y"));
      // '/' is escaped, so these do not name the same lane.
      assertNotEquals(store.laneId("/a/lane/b", "c"), store.laneId("/a", "b/lane/c"));
    }
  }

  @Test
  void laneCounterResumesAfterReopenPast256Lanes() throws Exception {
    try (KvStoreApi store = Stores.open(dir)) {
      // Three hundred lanes take the counter past 255, so it needs more than one byte; after
      // reopening, the next new lane must get 300 rather than reuse a low id.
      for (int i = 0; i < 300; i++) {
        assertEquals(i, store.laneId("/node", "lane" + i));
      }
      // Lane 1 is written by its raw id; lane 300 first exists after reopening and has no value,
      // so get returns null.
      Stores.put(store, 1L, "one");
    }
    try (KvStoreApi store = Stores.open(dir)) {
      assertEquals(300L, store.laneId("/node", "new"));
      assertEquals(1L, store.laneId("/node", "lane1"));
      assertEquals("one", Stores.get(store, 1L));
      assertNull(Stores.get(store, 300L));
    }
  }

  @Test
  void threadsAskingForTheSameNewLaneGetOneId() throws Exception {
    // Four threads ask at once for the same new lane, fifty times over; every future must hold i,
    // so each lane takes exactly one id and ids stay consecutive.
    final ExecutorService pool = Executors.newFixedThreadPool(4);
    try (KvStoreApi store = Stores.open(dir)) {
      for (int i = 0; i < 50; i++) {
        final String lane = "lane" + i;
        final List<Future<Long>> ids = pool.invokeAll(
            List.of(() -> store.laneId("/n", lane), () -> store.laneId("/n", lane),
                () -> store.laneId("/n", lane), () -> store.laneId("/n", lane)));
        for (Future<Long> id : ids) {
          assertEquals(i, id.get());
        }
      }
    } finally {
      pool.shutdown();
    }
  }

  @Test
  void valueLanesGiveBackWholeValues() throws Exception {
    try (KvStoreApi store = Stores.open(dir)) {
      final long lane = store.laneId("/node", "value");
      // A lane that was never written gives null, not an empty buffer.
      assertNull(store.getValue(lane, null));
      // Larger than the batch's first value buffer and than the caller's buffer.
      final String value = "v".repeat(1000);
      Stores.put(store, lane, value);
      // A 16-byte buffer cannot hold 1000 bytes, yet the whole value comes back, so the returned
      // buffer is not limited to the one passed in; the later "short" checks that a smaller value
      // carries no tail of the old one.
      assertEquals(value, Stores.text(store.getValue(lane, ByteBuffer.allocateDirect(16))));
      Stores.put(store, lane, "short");
      assertEquals("short", Stores.text(store.getValue(lane, ByteBuffer.allocateDirect(16))));
    }
  }

  @Test
  void batchesWriteLargeKeysWholeAndRefuseUseAfterCommit() throws Exception {
    try (KvStoreApi store = Stores.open(dir)) {
      final long lane = store.laneId("/node", "map");
      // key + "2" sorts directly after key, so the expected walk lists the 100-byte key first and
      // then key2.
      final String key = "k".repeat(100);
      final String value = "v".repeat(600);
      final Batch batch = store.createBatch();
      batch.putMapEntry(lane, Stores.bytes(key), Stores.bytes(value));
      batch.putMapEntry(lane, Stores.bytes(key + "2"), Stores.bytes("x"));
      batch.commit();
      // After commit, a second commit and any further write throw; close is still allowed and the
      // committed entries stay.
      assertEquals("Batch already committed.",
          assertThrows(PersistenceException.class, batch::commit).getMessage());
      assertThrows(PersistenceException.class, () -> batch.putValue(lane, Stores.bytes("x")));
      batch.close();
      assertEquals(List.of(key + "=" + value, key + "2=x"), Stores.entries(store, lane));
      try (Batch remove = store.createBatch()) {
        // Removal must match the whole 100-byte key: key2, which starts with those bytes, has to
        // stay.
        remove.removeMapEntry(lane, Stores.bytes(key));
        remove.commit();
      }
      assertEquals(List.of(key + "2=x"), Stores.entries(store, lane));
    }
  }

}
