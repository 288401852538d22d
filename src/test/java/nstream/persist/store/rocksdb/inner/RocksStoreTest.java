package nstream.persist.store.rocksdb.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import nstream.persist.api.kv.KvStoreApi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RocksStoreTest {

  @TempDir
  Path dir;

  @Test
  void laneIdsAreNumberedInOrderAndStable() throws Exception {
    try (KvStoreApi store = Stores.open(dir)) {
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
      for (int i = 0; i < 300; i++) {
        assertEquals(i, store.laneId("/node", "lane" + i));
      }
      Stores.put(store, 1L, "one");
    }
    try (KvStoreApi store = Stores.open(dir)) {
      assertEquals(300L, store.laneId("/node", "new"));
      assertEquals(1L, store.laneId("/node", "lane1"));
      assertEquals("one", Stores.get(store, 1L));
      assertNull(Stores.get(store, 300L));
    }
  }

}
