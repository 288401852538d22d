package nstream.persist.store.rocksdb.inner;

import java.nio.ByteBuffer;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.IoResult;
import nstream.persist.api.kv.ValueConsumer;

import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;

/**
 * Collects writes in a RocksDB WriteBatch until commit hands it to the owner. One key buffer and
 * one value buffer are reused across calls.
 */
class RocksBatch implements Batch {

  private static final String COMMITTED = "Batch already committed.";

  private final RocksStore owner;
  /**
   * Null once committed; checkCommitted and close both rely on this.
   */
  private WriteBatch inner;

  private ByteBuffer keyBuffer;
  private ByteBuffer valueBuffer;

  RocksBatch(final RocksStore owner) {
    this.owner = owner;
    this.inner = new WriteBatch();

    // Direct buffers start small and are replaced by doubled ones as needed. The larger buffer is
    // kept for later writes.
    this.keyBuffer = ByteBuffer.allocateDirect(RocksStore.KEY_INIT_BUFFER);
    this.valueBuffer = ByteBuffer.allocateDirect(RocksStore.INIT_BUFFER);
  }

  /**
   * Allocates a new buffer which is twice the capacity of <code>buffer</code>.
   *
   * @param buffer the buffer to use the capacity of, which will not be modified.
   * @return a newly allocated {@link ByteBuffer} which is twice the capacity of
   * <code>buffer</code>.
   * @throws OutOfMemoryError if the new capacity would be greater than max int.
   */
  private static ByteBuffer grow(final ByteBuffer buffer) {
    final int len = buffer.capacity();
    // Doubling overflows to a negative int once capacity reaches 2^30, since 2^30 doubled gives
    // -2^31.
    final int newLen = 2 * len;
    if (newLen < 0) {
      throw new OutOfMemoryError();
    }
    return ByteBuffer.allocateDirect(newLen);
  }

  /**
   * Checks that the batch is still open, throwing an exception if it is closed.
   *
   * @throws PersistenceException if the batch is closed.
   */
  private void checkCommitted() throws PersistenceException {
    if (this.inner == null) {
      throw new PersistenceException(COMMITTED);
    }
  }

  /**
   * Writes an object to <code>buffer</code>, which is grown if necessary.
   *
   * @param write delegate which actually does the write to the buffer.
   * @param buffer the buffer to write to.
   * @return a buffer that the object has been written to, may be <code>buffer</code> or a newly
   * allocated buffer with more space.
   */
  private ByteBuffer toBuffer(final ValueConsumer write, ByteBuffer buffer) {
    while (true) {
      // A grown buffer holds nothing, so every attempt writes from the start.
      buffer.clear();
      final IoResult result = write.consume(buffer);
      if (result == IoResult.Success) {
        return buffer;
      }
      buffer = grow(buffer);
    }
  }

  @Override
  public void putValue(final long laneId, final ValueConsumer write) throws PersistenceException {
    checkCommitted();

    Keys.putValueKey(laneId, this.keyBuffer);
    this.valueBuffer = toBuffer(write, this.valueBuffer);

    // Flip limits the buffers to the bytes written and rewinds them for reading.
    this.keyBuffer.flip();
    this.valueBuffer.flip();

    try {
      this.inner.put(owner.getValueHandle(), this.keyBuffer, this.valueBuffer);
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    }
  }

  @Override
  public void putMapEntry(final long id,
                          final ValueConsumer writeKey,
                          final ValueConsumer writeValue) throws PersistenceException {
    checkCommitted();

    this.valueBuffer = toBuffer(writeValue, this.valueBuffer);

    while (true) {
      // The lane prefix is rewritten on every attempt because a grown buffer starts empty.
      Keys.putMapKey(id, this.keyBuffer);
      final IoResult result = writeKey.consume(this.keyBuffer);
      if (result == IoResult.Success) {
        break;
      } else {
        this.keyBuffer = grow(this.keyBuffer);
      }
    }

    this.keyBuffer.flip();
    this.valueBuffer.flip();

    try {
      this.inner.put(owner.getMapHandle(), this.keyBuffer, this.valueBuffer);
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    }
  }

  @Override
  public void removeMapEntry(final long id, final ValueConsumer write)
      throws PersistenceException {
    checkCommitted();

    while (true) {
      Keys.putMapKey(id, this.keyBuffer);
      final IoResult result = write.consume(this.keyBuffer);
      if (result == IoResult.Success) {
        break;
      } else {
        this.keyBuffer = grow(this.keyBuffer);
      }
    }

    this.keyBuffer.flip();

    try {
      this.inner.delete(owner.getMapHandle(), this.keyBuffer);
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    }
  }

  @Override
  public void clearMap(final long id) throws PersistenceException {
    checkCommitted();

    // Heap arrays of exactly 9 bytes hold the bounds. deleteRange excludes the upper bound, so
    // only this lane's entries are removed.
    final byte[] lbound = new byte[StoreConstants.MAP_PREFIX_SIZE];
    final byte[] ubound = new byte[StoreConstants.MAP_PREFIX_SIZE];

    Keys.putMapKey(id, ByteBuffer.wrap(lbound));
    Keys.putMapUpperBound(id, ByteBuffer.wrap(ubound));

    try {
      this.inner.deleteRange(owner.getMapHandle(), lbound, ubound);
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    }
  }

  @Override
  public void commit() throws PersistenceException {
    checkCommitted();
    // If commitBatch throws, inner stays set, so the batch can still be closed.
    this.owner.commitBatch(this.inner);
    this.inner = null;
  }

  @Override
  public void close() {
    // After a successful commit the write batch is no longer closed here.
    if (this.inner != null) {
      this.inner.close();
    }
  }
}
