/*
 * Produces a checkpoint of a live RocksDB store. It first flushes the lane, value and map column
 * families and syncs the write-ahead log, then writes a RocksDB checkpoint into the given
 * directory; a failure in either step surfaces as a SnapshotException.
 */
package nstream.persist.store.rocksdb.inner;

import java.io.File;
import java.util.ArrayList;

import nstream.persist.store.snapshot.SnapshotException;

import org.rocksdb.Checkpoint;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.FlushOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

/**
 * Creates a checkpoint of a RocksDB store.
 */
class RocksCheckpoint implements CheckpointFunction {

  private final RocksDB db;

  private final ArrayList<ColumnFamilyHandle> cfs;

  private final FlushOptions flushOpts;

  RocksCheckpoint(final RocksDB db, final RocksResources resources) {
    this.db = db;
    this.cfs = new ArrayList<>(3);
    this.cfs.add(resources.lanesHandle);
    this.cfs.add(resources.valuesHandle);
    this.cfs.add(resources.mapHandle);
    this.flushOpts = resources.flushOpts;
  }

  @Override
  public void createCheckpoint(final File checkpointDir) throws SnapshotException {
    try {
      // The flush options come from RocksResources, which waits for the flush to complete; the
      // default column family is not in the list.
      this.db.flush(this.flushOpts, this.cfs);
      this.db.flushWal(true);
    } catch (RocksDBException e) {
      throw new SnapshotException("Could not flush database.", e);
    }
    try (final Checkpoint checkpoint = Checkpoint.create(this.db)) {
      try {
        checkpoint.createCheckpoint(checkpointDir.getAbsolutePath());
      } catch (RocksDBException e) {
        throw new SnapshotException("Could not create snapshot.", e);
      }
    }
  }
}
