/*
 * Byte sizes of store keys: an 8-byte id, and a map prefix of one byte plus that id, 9 in total.
 */
package nstream.persist.store.rocksdb.inner;

public final class StoreConstants {

  public static final int ID_KEY_SIZE = Long.BYTES;

  public static final int MAP_PREFIX_SIZE = Byte.BYTES + ID_KEY_SIZE;

  private StoreConstants() {
  }

}
