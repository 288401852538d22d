// Stand-in for the host platform's snapshot API (not served by any registry here).
package nstream.persist.store.snapshot;

import swim.uri.Uri;

public final class SnapshotServiceLoader {

  private SnapshotServiceLoader() {
  }

  /**
   * Only local folders ("file:" roots) can be had here; any other scheme is refused.
   */
  public static SnapshotService findSnapshotService(Uri root) throws SnapshotException {
    if ("file".equals(root.scheme())) {
      return new FileSnapshotService();
    }
    throw new SnapshotException(String.format("No snapshot service for %s.", root));
  }

}
