/*
 * Groups a snapshot task and its snapshot store so that one close() shuts down both. The finally
 * block closes the snapshots even when stopping the task throws, and a SnapshotException from
 * either step is rethrown as a PersistenceException.
 */
package nstream.persist.store.rocksdb.inner;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.StoreResource;
import nstream.persist.store.snapshot.SnapshotException;

class RocksSnapshots implements StoreResource {

  private final DbSnapshots snapshots;
  private final SnapshotTask task;

  RocksSnapshots(DbSnapshots snapshots, SnapshotTask task) {
    this.snapshots = snapshots;
    this.task = task;
  }

  @Override
  public void close() throws PersistenceException {
    try {
      // The task is stopped before the snapshots are closed.
      try {
        this.task.stop();
      } finally {
        this.snapshots.close();
      }
    } catch (SnapshotException e) {
      throw new PersistenceException(e);
    }
  }

}
