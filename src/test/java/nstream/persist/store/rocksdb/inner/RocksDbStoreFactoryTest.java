/*
 * Tests RocksDbStoreFactory as the host meets it: found through ServiceLoader under the name
 * "RocksDB", opened from a Record configuration, and reopened on the same folder to read back
 * committed data. A configuration without a path must be refused with a fixed message.
 */
package nstream.persist.store.rocksdb.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.KvStoreFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import swim.structure.Record;

class RocksDbStoreFactoryTest {

  @TempDir
  Path dir;

  @Test
  void hostFindsTheFactoryByName() {
    // p.get() is called twice, so the type check and the name check may each act on their own
    // provider instance.
    assertTrue(ServiceLoader.load(KvStoreFactory.class).stream()
        .anyMatch(p -> p.get() instanceof RocksDbStoreFactory && p.get().getName().equals("RocksDB")));
  }

  @Test
  void opensALocalStoreAndRefusesOneWithoutPath() throws Exception {
    // Sizes are longs and smallDb a boolean, the types the example host also builds from its
    // arguments; 1L << 20 is 1 MiB and 1L << 24 is 16 MiB.
    final Record config = Record.create().slot("path", dir.toString())
        .slot("writeBufferSize", 1L << 20).slot("maxWalSize", 1L << 24).slot("smallDb", true);
    // A null stage is accepted for a store that takes no snapshots.
    try (KvStoreApi store = Stores.open(config, null)) {
      Stores.put(store, store.laneId("/node", "lane"), "v");
      assertEquals("v", Stores.get(store, store.laneId("/node", "lane")));
    }
    // The same record casts to null in RocksStoreConfigFormTest; here the factory must turn that
    // into a PersistenceException with this exact message.
    final PersistenceException e = assertThrows(PersistenceException.class,
        () -> Stores.open(Record.create().slot("smallDb", true), null));
    assertEquals("Invalid RocksDB store configuration.", e.getMessage());
  }

  @Test
  void committedDataSurvivesCloseAndReopen() throws Exception {
    // A value lane and a map lane are written and the store closed; the new store asks for the
    // lane ids again by name, so the id assignment must persist along with the data.
    try (KvStoreApi store = Stores.open(dir)) {
      final long lane = store.laneId("/node", "map");
      Stores.put(store, store.laneId("/node", "value"), "kept");
      try (Batch batch = store.createBatch()) {
        batch.putMapEntry(lane, Stores.bytes("k"), Stores.bytes("v"));
        batch.commit();
      }
    }
    try (KvStoreApi store = Stores.open(dir)) {
      assertEquals("kept", Stores.get(store, store.laneId("/node", "value")));
      assertEquals(List.of("k=v"), Stores.entries(store, store.laneId("/node", "map")));
    }
  }

}
