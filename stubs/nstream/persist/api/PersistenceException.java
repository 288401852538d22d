// Stand-in for the host platform's persistence API (not served by any registry here).
package nstream.persist.api;

public class PersistenceException extends Exception {

  private static final long serialVersionUID = 1L;

  public PersistenceException(String message) {
    super(message);
  }

  public PersistenceException(Throwable cause) {
    super(cause);
  }

  public PersistenceException(String message, Throwable cause) {
    super(message, cause);
  }

}
