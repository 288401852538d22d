/*
 * One attempt to take a snapshot, reporting failure as a SnapshotException.
 */
package nstream.persist.store.rocksdb.inner;

import nstream.persist.store.snapshot.SnapshotException;

@FunctionalInterface
interface SnapshotGenerator {

  void generateSnapshot() throws SnapshotException;

}
