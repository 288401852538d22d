/*
 * Helpers shared by the store tests: they open stores through RocksDbStoreFactory from a Record,
 * as the host does, write and read single values as UTF-8 text, and list a map lane's entries.
 * Each helper that takes a batch or an iterator closes it before returning.
 */
package nstream.persist.store.rocksdb.inner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.IoResult;
import nstream.persist.api.kv.KeyValueBuffers;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.MapIterator;
import nstream.persist.api.kv.ValueConsumer;

import swim.concurrent.Stage;
import swim.structure.Record;

/**
 * Test helpers: stores opened through the factory as the host opens them, and text values.
 */
final class Stores {

  private Stores() {
  }

  /**
   * The store name is always "test"; a null stage suits stores without snapshots.
   */
  static KvStoreApi open(Record config, Stage stage) throws PersistenceException {
    return new RocksDbStoreFactory().openKvStore("test", config, stage);
  }

  /**
   * The smallest configuration the tests use: only a path.
   */
  static KvStoreApi open(Path path) throws PersistenceException {
    return open(Record.create().slot("path", path.toString()), null);
  }

  /**
   * Writes the UTF-8 bytes at the buffer's position, or writes nothing and answers Overflow when
   * they do not fit in what remains.
   */
  static ValueConsumer bytes(String text) {
    final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    return buffer -> {
      if (buffer.remaining() < bytes.length) {
        return IoResult.Overflow;
      }
      buffer.put(bytes);
      return IoResult.Success;
    };
  }

  /**
   * Consumes the buffer from position to limit, so reading it again without rewinding yields
   * nothing more.
   */
  static String text(ByteBuffer buffer) {
    final byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Each value gets its own batch, committed before the method returns.
   */
  static void put(KvStoreApi store, long lane, String value) throws PersistenceException {
    try (Batch batch = store.createBatch()) {
      batch.putValue(lane, bytes(value));
      batch.commit();
    }
  }

  /**
   * Null when the lane has never been written.
   */
  static String get(KvStoreApi store, long lane) throws PersistenceException {
    final ByteBuffer value = store.getValue(lane, null);
    return value == null ? null : text(value);
  }

  /**
   * The lane's entries as "key=value", in the iterator's order.
   */
  static List<String> entries(KvStoreApi store, long lane) throws PersistenceException {
    // The buffers are a fixed 1024 bytes and the status is not checked, so callers must keep each
    // key and value within that; the largest used, a 600-byte value, fits.
    final List<String> entries = new ArrayList<>();
    try (MapIterator it = store.getMap(lane)) {
      final KeyValueBuffers buffers =
          new KeyValueBuffers(ByteBuffer.allocateDirect(1024), ByteBuffer.allocateDirect(1024));
      for (; it.hasCurrent(); it.advance()) {
        it.current(buffers);
        entries.add(text(buffers.getKeyBuffer()) + "=" + text(buffers.getValueBuffer()));
      }
    }
    return entries;
  }

}
