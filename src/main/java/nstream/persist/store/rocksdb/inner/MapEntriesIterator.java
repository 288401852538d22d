/*
 * Adapts a RocksDB iterator over the map column family into a cursor that copies the current entry
 * into caller buffers, with the stored lane ID and tag prefix dropped from the key. Callers check
 * hasCurrent, read with current, then advance; both advance and current throw once the underlying
 * iterator is no longer valid.
 */
package nstream.persist.store.rocksdb.inner;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.IterationStatus;
import nstream.persist.api.kv.KeyValueBuffers;
import nstream.persist.api.kv.MapIterator;

import org.rocksdb.RocksIterator;

final class MapEntriesIterator implements MapIterator {

  private final RocksIterator inner;
  /**
   * A single status object is reused by every current call, so a returned status is overwritten by
   * the next call.
   */
  private final IterationStatus result = new IterationStatus();

  MapEntriesIterator(final RocksIterator inner) {
    this.inner = inner;
  }

  @Override
  public boolean hasCurrent() {
    return inner.isValid();
  }

  @Override
  public void advance() throws PersistenceException {
    if (!inner.isValid()) {
      throw new PersistenceException("Iterator advanced past end.");
    }
    inner.next();
  }

  @Override
  public IterationStatus current(final KeyValueBuffers buffers) throws PersistenceException {

    if (inner.isValid()) {
      buffers.getKeyBuffer().clear();
      buffers.getValueBuffer().clear();
      result.reset();

      final int keyCap = buffers.getKeyBuffer().capacity();
      final int valCap = buffers.getValueBuffer().capacity();

      final int keyRead = inner.key(buffers.getKeyBuffer());
      // The buffer was just cleared, so its capacity is the room available; a longer key only
      // records the length it needs.
      if (keyRead > keyCap) {
        result.setKeyOverflow(keyRead);
      } else {
        // skip the lane ID and tag prefix of the stored key
        buffers.getKeyBuffer().position(
            buffers.getKeyBuffer().position() + StoreConstants.MAP_PREFIX_SIZE);
      }

      final int valRead = inner.value(buffers.getValueBuffer());
      if (valRead > valCap) {
        result.setValueOverflow(valRead);
      }
      return result;
    } else {
      throw new PersistenceException("Iterator advanced past end.");
    }
  }

  @Override
  public void close() {
    inner.close();
  }
}
