/*
 * Mutable tuning options for a RocksDB store: write buffer size, maximum write-ahead log size and
 * a small-database flag. The two sizes use -1 to mean unset, and their getters return an empty
 * OptionalLong in that case. Setters accept only positive sizes, and the unset methods restore -1.
 */
package nstream.persist.store.rocksdb.inner.config;

import java.util.Objects;
import java.util.OptionalLong;

public class RocksDbParams {

  public static final boolean DEFAULT_SMALL_DB = false;

  private long writeBufferSize;

  private long maxWalSize;

  private boolean smallDb;

  public RocksDbParams() {
    // -1 marks a size as unset; any negative value reads back as empty.
    writeBufferSize = -1L;
    maxWalSize = -1L;
    smallDb = DEFAULT_SMALL_DB;
  }

  public OptionalLong getWriteBufferSize() {
    if (writeBufferSize < 0L) {
      return OptionalLong.empty();
    }
    return OptionalLong.of(writeBufferSize);
  }

  public void setWriteBufferSize(long bufferSize) {
    // Zero is rejected too, so a set size is at least 1 and cannot clash with the unset marker.
    if (bufferSize <= 0L) {
      throw new IllegalArgumentException("Write buffer size must be positive.");
    }
    this.writeBufferSize = bufferSize;
  }

  public void unsetWriteBufferSize() {
    this.writeBufferSize = -1L;
  }

  public OptionalLong getMaxWalSize() {
    if (maxWalSize < 0L) {
      return OptionalLong.empty();
    }
    return OptionalLong.of(maxWalSize);
  }

  public void setMaxWalSize(long walSize) {
    if (walSize <= 0L) {
      throw new IllegalArgumentException("Maximum write ahead log size must be positive.");
    }
    this.maxWalSize = walSize;
  }

  public void unsetMaxWalSize() {
    this.maxWalSize = -1L;
  }

  public void setSmallDb(boolean flag) {
    this.smallDb = flag;
  }

  public boolean smallDb() {
    return smallDb;
  }

  @Override
  public String toString() {
    return "RocksDbParams{" +
        "writeBufferSize=" + writeBufferSize +
        ", maxWalSize=" + maxWalSize +
        ", smallDb=" + smallDb +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RocksDbParams that = (RocksDbParams) o;
    // Compares the raw fields, so two unset sizes match because both hold -1.
    return writeBufferSize == that.writeBufferSize && maxWalSize == that.maxWalSize && smallDb == that.smallDb;
  }

  @Override
  public int hashCode() {
    return Objects.hash(writeBufferSize, maxWalSize, smallDb);
  }

}
