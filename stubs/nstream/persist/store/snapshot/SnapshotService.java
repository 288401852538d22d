// Stand-in for the host platform's snapshot API (not served by any registry here).
package nstream.persist.store.snapshot;

import swim.structure.Value;
import swim.uri.Uri;

public interface SnapshotService {

  SnapshotContext open(Uri root, Value config) throws SnapshotException;

}
