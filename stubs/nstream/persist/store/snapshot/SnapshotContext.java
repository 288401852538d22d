// Stand-in for the host platform's snapshot API (not served by any registry here).
package nstream.persist.store.snapshot;

import java.util.Iterator;
import java.util.Optional;

/**
 * One remote snapshot root.
 */
public interface SnapshotContext extends SnapshotResource {

  /**
   * The files of the newest complete snapshot, or empty when there is none.
   */
  Optional<Iterator<SnapshotFile>> restoreLatest() throws SnapshotException;

  /**
   * Starts a new snapshot; it becomes visible once the writer is closed.
   */
  SnapshotWriter writeSnapshot() throws SnapshotException;

}
