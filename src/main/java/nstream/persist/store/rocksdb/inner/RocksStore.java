/*
 * Implements a key-value store on RocksDB that gives each node and lane pair a long id and reads
 * values and map entries by that id. Lane ids are kept in the lanes column family, and a persisted
 * counter under the COUNT key records how many ids have been issued. open() reads that counter
 * before construction so that ids resume after a restart. getValue and getMap read the values and
 * map column families with keys built by Keys. Writes go through RocksBatch objects, which hand a
 * WriteBatch back to commitBatch. close() only syncs the write-ahead log and leaves the database
 * open.
 */
package nstream.persist.store.rocksdb.inner;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.MapIterator;

import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;

class RocksStore implements KvStoreApi {

  static final int KEY_INIT_BUFFER = 32;
  /**
   * Capacity of the direct buffer that getValue allocates when the caller passes null; a longer
   * value is read a second time into an exact-size buffer.
   */
  static final int INIT_BUFFER = 256;
  /**
   * Starting capacity for an encoded lane key; serLaneKey doubles it until the key fits.
   */
  private static final int KEY_NAME_INIT_BUFFER = 64;

  /**
   * Key in the lanes family whose value is the issued-id count, stored as 8 little-endian bytes.
   */
  private static final byte[] COUNT;

  private static final byte[] LANE_PREFIX;

  private static final long ID_INCR;

  private static final byte[] INCR;

  static {
    RocksDB.loadLibrary();
    COUNT = "count".getBytes(StandardCharsets.UTF_8);
    LANE_PREFIX = "lane/".getBytes(StandardCharsets.UTF_8);
    ID_INCR = 1;
    // INCR is the long 1 as 8 little-endian bytes, the byte order of UInt64AddOperator. It is
    // merged into COUNT once for each new lane id.
    INCR = new byte[Long.BYTES];
    final ByteBuffer buf = ByteBuffer.wrap(INCR).order(ByteOrder.LITTLE_ENDIAN);
    buf.putLong(ID_INCR);
  }

  private final RocksDB db;
  private final RocksResources resources;
  /**
   * Next lane id to hand out; seeded from the persisted count and advanced in memory before the
   * matching merge is written.
   */
  private final AtomicLong laneCounter;

  RocksStore(RocksDB db, long currentId, RocksResources resources) {
    this.db = db;
    this.resources = resources;
    this.laneCounter = new AtomicLong(currentId);
  }

  private static ByteBuffer makeBuffer() {
    return ByteBuffer.allocateDirect(INIT_BUFFER);
  }

  /**
   * Reads COUNT into an 8-byte array; db.get returns the stored value's length. If the key is
   * missing, an 8-byte zero value is written and 0 is returned. Exactly 8 bytes are decoded
   * little-endian, so stored bytes 05 00 00 00 00 00 00 00 give 5. Any other length is treated as
   * corruption.
   */
  private static long initCount(RocksDB db, ColumnFamilyHandle cf)
      throws RocksDBException, PersistenceException {
    byte[] countTarget = new byte[Long.BYTES];
    int size = db.get(cf, COUNT, countTarget);
    switch (size) {
      case RocksDB.NOT_FOUND:
        Arrays.fill(countTarget, (byte) 0);
        db.put(cf, COUNT, countTarget);
        return 0;
      case Long.BYTES:
        ByteBuffer buffer = ByteBuffer.wrap(countTarget).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getLong();
      default:
        throw new PersistenceException("Lane counter is corrupted.");
    }
  }

  /**
   * With a persisted count of 5, the counter starts at 5, so the next new lane receives id 5.
   */
  public static RocksStore open(RocksDB db, RocksResources resources)
      throws RocksDBException, PersistenceException {
    long count = initCount(db, resources.lanesHandle);
    return new RocksStore(db, count, resources);
  }

  @Override
  public void close() throws PersistenceException {
    try {
      this.db.syncWal();
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    }
  }

  public Batch createBatch() {
    return new RocksBatch(this);
  }

  /**
   * Applies the whole WriteBatch in one write with the shared write options and wraps a RocksDB
   * failure in a PersistenceException.
   */
  void commitBatch(WriteBatch batch) throws PersistenceException {
    try {
      this.db.write(this.resources.writeOpts, batch);
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Writes "lane/" followed by the UTF-8 name into a direct buffer. On overflow it starts again
   * with a buffer twice as large, a fresh encoder and a fresh CharBuffer, because the failed
   * attempt has already consumed part of the input. For example, a name of about 100 bytes
   * overflows 64 and fits in 128.
   */
  private ByteBuffer serLaneKey(String name) throws PersistenceException {
    int len = KEY_NAME_INIT_BUFFER;
    ByteBuffer target;
    CoderResult result;
    do {
      target = ByteBuffer.allocateDirect(len);
      target.put(LANE_PREFIX);
      CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
      result = encoder.encode(CharBuffer.wrap(name), target, true);
      if (result.isOverflow()) {
        // Doubling past Integer.MAX_VALUE wraps to a negative capacity.
        len *= 2;
        // In case we are way too big and want to prevent going to negative.
        if (len < 0) {
          throw new OutOfMemoryError();
        }
      } else {
        break;
      }
    } while (true);

    // Underflow means the whole name was encoded, and flip leaves the buffer positioned at 0 with
    // its limit at the encoded length. Other results, such as an unpaired surrogate, which UTF-8
    // cannot encode, end up here.
    if (result.isUnderflow()) {
      target.flip();
    } else {
      throw new PersistenceException(String.format("Name could not be encoded as UTF8. Bytes: [%s]",
          Arrays.toString(name.getBytes(StandardCharsets.UTF_8))));
    }
    return target;
  }

  /**
   * The merge of INCR into COUNT and the key-to-id put share one batch, so the persisted count and
   * the new mapping are written together. The id is written with the ByteBuffer default byte
   * order, big-endian, and laneId reads it back the same way.
   */
  private long newId(ByteBuffer key, ByteBuffer idBuffer)
      throws RocksDBException {
    // If the write below throws, the in-memory counter has still advanced, so this instance does
    // not hand out that id again.
    long id = laneCounter.getAndIncrement();
    try (WriteBatch batch = new WriteBatch()) {
      batch.merge(resources.lanesHandle, COUNT, INCR);
      idBuffer.clear();
      idBuffer.putLong(id);
      idBuffer.flip();
      batch.put(resources.lanesHandle, key, idBuffer);
      db.write(resources.writeOpts, batch);
    }
    return id;
  }

  /**
   * Both parts are URL-encoded, so a '/' inside a node or lane name cannot shift the boundary
   * between them: node "/a" with lane "b" becomes "node/%2Fa/lane/b".
   */
  private static String laneKey(String node, String lane) {
    return String.format("node/%s/lane/%s", URLEncoder.encode(node, StandardCharsets.UTF_8),
        URLEncoder.encode(lane, StandardCharsets.UTF_8));
  }

  // Synchronized so that two callers asking for the same new lane get one id.
  public synchronized long laneId(String nodeUri, String laneName) throws PersistenceException {
    // Looks the key up first and creates an id only when none exists; the lookup writes the stored
    // 8-byte id into idTarget.
    ByteBuffer idTarget = ByteBuffer.allocateDirect(Long.BYTES);
    ByteBuffer keyBuffer = serLaneKey(laneKey(nodeUri, laneName));
    try {
      switch (db.get(resources.lanesHandle, resources.readOpts, keyBuffer,
          idTarget)) {
        case RocksDB.NOT_FOUND:
          // The key is rewound before it is reused for the put, because the lookup may have moved
          // its position.
          keyBuffer.position(0);
          idTarget.clear();
          return newId(keyBuffer, idTarget);
        case Long.BYTES:
          return idTarget.getLong();
        default:
          throw new PersistenceException("Lane counter is corrupted.");
      }
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * The key is the id as 8 bytes. If the value is larger than the space remaining in the target,
   * the first read is incomplete, so a buffer of exactly the value's size is allocated and read
   * again. For example, a 300-byte value with the default 256-byte buffer is read twice and
   * returned in a new 300-byte buffer, not in the caller's buffer. A missing key returns null.
   */
  public ByteBuffer getValue(long id, ByteBuffer valueBuffer) throws PersistenceException {
    ByteBuffer keyBuffer = ByteBuffer.allocateDirect(Long.BYTES);
    Keys.putValueKey(id, keyBuffer);
    keyBuffer.flip();
    ByteBuffer target = Objects.requireNonNullElseGet(valueBuffer,
        RocksStore::makeBuffer);
    int rem = target.remaining();
    try {
      int actual = db.get(resources.valuesHandle, resources.readOpts,
          keyBuffer, target);
      if (actual == RocksDB.NOT_FOUND) {
        return null;
      }
      if (actual > rem) {
        keyBuffer.position(0);
        target = ByteBuffer.allocateDirect(actual);
        db.get(resources.valuesHandle, resources.readOpts, keyBuffer, target);
      }
      return target;
    } catch (RocksDBException ex) {
      target.clear();
      throw new PersistenceException("Failed to get a value from the Rocks store.", ex);
    }
  }

  /**
   * Builds the lane's MAP_PREFIX_SIZE-byte prefix and seeks the iterator to the first key not less
   * than it. The new iterator is handed to MapEntriesIterator.
   */
  public MapIterator getMap(long laneId) {
    RocksIterator it = db.newIterator(this.resources.mapHandle, this.resources.readOpts);
    byte[] prefixBytes = new byte[StoreConstants.MAP_PREFIX_SIZE];
    ByteBuffer prefixBuffer = ByteBuffer.wrap(prefixBytes);
    Keys.putMapKey(laneId, prefixBuffer);
    it.seek(prefixBytes);
    return new MapEntriesIterator(it);
  }

  ColumnFamilyHandle getValueHandle() {
    return resources.valuesHandle;
  }

  ColumnFamilyHandle getMapHandle() {
    return resources.mapHandle;
  }

}
