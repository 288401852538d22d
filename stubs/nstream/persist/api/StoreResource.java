// Stand-in for the host platform's persistence API (not served by any registry here).
package nstream.persist.api;

public interface StoreResource extends AutoCloseable {

  @Override
  void close() throws PersistenceException;

}
