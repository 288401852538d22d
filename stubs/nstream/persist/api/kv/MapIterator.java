// Stand-in for the host platform's persistence API (not served by any registry here).
package nstream.persist.api.kv;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.StoreResource;

public interface MapIterator extends StoreResource {

  boolean hasCurrent();

  void advance() throws PersistenceException;

  /**
   * Reads the current entry into the buffers; the status tells which of them was too small.
   */
  IterationStatus current(KeyValueBuffers buffers) throws PersistenceException;

}
