package nstream.persist.store.rocksdb.inner;

import java.nio.ByteBuffer;

/**
 * Helpers for writing keys to {@link ByteBuffer} instances. These functions convert between
 * the key structure for the actual store and the associated identifiers.
 */
final class Keys {

  /**
   * Tag bytes follow the 8-byte lane ID in map keys. Entries use MAP_LB, so MAP_UB sorts after
   * every entry of the same lane.
   */
  private static final byte MAP_LB = 0x00;

  private static final byte MAP_UB = 0x01;

  private Keys() {
    // Namespace.
  }

  /**
   * Packs a value key into <code>buffer</code>.
   *
   * @param id the ID to write.
   * @param buffer the buffer to write to, will be cleared first.
   */
  public static void putValueKey(final long id, final ByteBuffer buffer) {
    buffer.clear();
    buffer.putLong(id);
  }

  /**
   * Helper to implement the lower and upper bounds for maps
   *
   * @param id the container ID.
   * @param tag 0 for a lower bound, 1 for an upper bound.
   * @param buffer the target buffer.
   */
  private static void putMapBound(final long id, final byte tag, final ByteBuffer buffer) {
    buffer.clear();
    buffer.putLong(id);
    buffer.put(tag);
  }

  /**
   * Writes the 9-byte prefix and leaves the position after it, so the entry key can be appended
   * directly.
   */
  public static void putMapKey(final long id, final ByteBuffer buffer) {
    putMapBound(id, MAP_LB, buffer);
  }

  /**
   * Exclusive end for deleting a lane's entries. For ID 5 the range runs from 00..05 00 up to
   * 00..05 01.
   */
  public static void putMapUpperBound(final long id, final ByteBuffer buffer) {
    putMapBound(id, MAP_UB, buffer);
  }
}
