// Stand-in for the host platform's snapshot API (not served by any registry here).
package nstream.persist.store.snapshot;

public class SnapshotException extends Exception {

  private static final long serialVersionUID = 1L;

  public SnapshotException(String message) {
    super(message);
  }

  public SnapshotException(String message, Throwable cause) {
    super(message, cause);
  }

}
