/*
 * Unchecked error that SnapshotTask throws when it gives up, fails, or is run after it has
 * terminated.
 */
package nstream.persist.store.rocksdb.inner;

public class SnapshotTaskException extends RuntimeException {

  private static final long serialVersionUID = 4385734883L;

  public SnapshotTaskException(String msg) {
    super(msg);
  }

  public SnapshotTaskException(String msg, Throwable t) {
    super(msg, t);
  }

}
