/*
 * Tests walking map lanes with MapIterator on a store opened in a temporary folder. Entries are
 * staged and committed through batches, then read back either with roomy buffers through
 * Stores.entries or with buffers too small for the entry. The tests expect a walk to stay inside
 * one lane, follow key order rather than insertion order, reflect removals and clears, report the
 * sizes needed on overflow, and refuse any use once the end is reached.
 */
package nstream.persist.store.rocksdb.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.IterationStatus;
import nstream.persist.api.kv.KeyValueBuffers;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.MapIterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapEntriesIteratorTest {

  @TempDir
  Path dir;

  /**
   * Stages one map entry whose key and value are the UTF-8 bytes of the strings.
   */
  private static void put(Batch batch, long lane, String key, String value)
      throws PersistenceException {
    batch.putMapEntry(lane, Stores.bytes(key), Stores.bytes(value));
  }

  @Test
  void mapLanesAreWalkedInKeyOrderWithinOneLane() throws Exception {
    try (KvStoreApi store = Stores.open(dir)) {
      // Entries written to lanes a and c next to b check that a walk of b yields none of theirs;
      // b's keys go in as 2, 1, 3 and must come out as 1, 2, 3.
      final long a = store.laneId("/node", "a");
      final long b = store.laneId("/node", "b");
      final long c = store.laneId("/node", "c");
      try (Batch batch = store.createBatch()) {
        put(batch, b, "2", "two");
        put(batch, b, "1", "one");
        put(batch, b, "3", "three");
        put(batch, a, "x", "ax");
        put(batch, c, "y", "cy");
        batch.commit();
      }
      assertEquals(List.of("1=one", "2=two", "3=three"), Stores.entries(store, b));
      // Removing one key of b and clearing the whole of a in one batch must leave c untouched.
      try (Batch batch = store.createBatch()) {
        batch.removeMapEntry(b, Stores.bytes("2"));
        batch.clearMap(a);
        batch.commit();
      }
      assertEquals(List.of("1=one", "3=three"), Stores.entries(store, b));
      assertEquals(List.of(), Stores.entries(store, a));
      assertEquals(List.of("y=cy"), Stores.entries(store, c));
    }
  }

  @Test
  void overflowReportsTheSizeNeededAndTheEndIsFinal() throws Exception {
    try (KvStoreApi store = Stores.open(dir)) {
      final long lane = store.laneId("/node", "map");
      try (Batch batch = store.createBatch()) {
        put(batch, lane, "key", "v".repeat(100));
        batch.commit();
      }
      try (MapIterator it = store.getMap(lane)) {
        // A 4-byte key buffer and an 8-byte value buffer are both too small, so the status gives
        // the sizes needed for the same entry.
        IterationStatus status = it.current(
            new KeyValueBuffers(ByteBuffer.allocateDirect(4), ByteBuffer.allocateDirect(8)));
        // The stored key is the 9-byte lane prefix and "key".
        assertEquals(12, status.getKeyOverflow());
        assertEquals(100, status.getValueOverflow());
        // With buffers of exactly the reported 12 and 100 bytes the entry fits and both overflows
        // are 0, yet the key buffer reads back only "key": the prefix counts toward the size
        // needed but is not handed to the caller.
        final KeyValueBuffers buffers =
            new KeyValueBuffers(ByteBuffer.allocateDirect(12), ByteBuffer.allocateDirect(100));
        status = it.current(buffers);
        assertEquals(0, status.getKeyOverflow());
        assertEquals(0, status.getValueOverflow());
        assertEquals("key", Stores.text(buffers.getKeyBuffer()));
        assertEquals("v".repeat(100), Stores.text(buffers.getValueBuffer()));
        // Moving past the only entry ends the walk; from then on both advance and current throw
        // PersistenceException.
        it.advance();
        assertFalse(it.hasCurrent());
        assertThrows(PersistenceException.class, it::advance);
        assertThrows(PersistenceException.class, () -> it.current(buffers));
      }
    }
  }

}
