package nstream.persist.store.rocksdb.inner;

import java.util.Optional;

/**
 * Options for configuring a RocksDB database.
 */
public class Options {

  /**
   * Null means unset, and the getters then report an empty Optional.
   */
  private Long writeBufferSize = null;

  private Long maxWalSize = null;

  private boolean smallDb = false;

  /**
   * Returns the size of the in-memory write buffer which is used to configure the database.
   *
   * @return the write buffer size in bytes if it has been set via {@link #setWriteBufferSize(long)}
   * or <code>Optional.empty()</code>.
   */
  public Optional<Long> getWriteBufferSize() {
    return Optional.ofNullable(this.writeBufferSize);
  }

  /**
   * Sets the write buffer size for the database.
   *
   * @param size the write buffer size in bytes, must be positive.
   */
  public void setWriteBufferSize(long size) {
    // Zero and negative sizes are rejected, so a present value is always positive.
    if (size <= 0L) {
      throw new IllegalArgumentException("The write buffer size must be positive.");
    }
    this.writeBufferSize = size;
  }

  /**
   * Returns the maximum size of the write ahead log.
   *
   * @return the maximum size of the write ahead log in bytes if it has been set.
   */
  public Optional<Long> getMaxWalSize() {
    return Optional.ofNullable(this.maxWalSize);
  }

  /**
   * Sets the maximum size of the write ahead log in bytes.
   *
   * @param size the maximum size of the write ahead log in bytes.
   */
  public void setMaxWalSize(long size) {
    // Same rule as the write buffer size. Leaving the field null is the only way to keep it unset.
    if (size <= 0L) {
      throw new IllegalArgumentException("The write ahead log size must be positive.");
    }
    this.maxWalSize = size;
  }

  /**
   * Sets whether the database is small relative to the amount of available memory on the system.
   *
   * @param small <code>true</code> if the store is small, <code>false</code> otherwise.
   */
  public void setSmallDb(boolean small) {
    this.smallDb = small;
  }

  /**
   * Returns whether the database is relatively small given the memory allocations on the system.
   *
   * @return <code>true</code> if the store is small, <code>false</code> otherwise.
   */
  public boolean smallDb() {
    return this.smallDb;
  }
}
