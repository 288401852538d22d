// Stand-in for the host platform's persistence API (not served by any registry here).
package nstream.persist.api.kv;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.StoreResource;

public interface Batch extends StoreResource {

  void putValue(long laneId, ValueConsumer write) throws PersistenceException;

  void putMapEntry(long laneId, ValueConsumer writeKey, ValueConsumer writeValue)
      throws PersistenceException;

  void removeMapEntry(long laneId, ValueConsumer writeKey) throws PersistenceException;

  void clearMap(long laneId) throws PersistenceException;

  void commit() throws PersistenceException;

}
