package nstream.persist.store.rocksdb.inner;

import java.io.File;

import nstream.persist.store.snapshot.SnapshotException;

/**
 * Abstraction over the actual mechanism of creating snapshots of the RocksDB store, primarily to
 * allow testing.
 */
@FunctionalInterface
interface CheckpointFunction {

  /**
   * Creates a snapshot of the current state of a RocksDB store.
   *
   * @param path the directory to write the snapshot to.
   * @throws SnapshotException if an error occurs while creating the snapshot.
   */
  void createCheckpoint(final File path) throws SnapshotException;

}
