// Stand-in for the host platform's snapshot API (not served by any registry here).
package nstream.persist.store.snapshot;

public interface SnapshotResource extends AutoCloseable {

  @Override
  void close() throws SnapshotException;

}
