// Stand-in for the host platform's snapshot API (not served by any registry here).
package nstream.persist.store.snapshot;

public interface SnapshotWriter extends SnapshotResource {

  void pushFile(String name, FileSupplier contents) throws SnapshotException;

}
