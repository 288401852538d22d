// Stand-in for the host platform's persistence API (not served by any registry here).
package nstream.persist.api.kv;

import java.nio.ByteBuffer;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.StoreResource;

public interface KvStoreApi extends StoreResource {

  long laneId(String nodeUri, String laneName) throws PersistenceException;

  /**
   * Returns null for an unknown lane, else a buffer holding the whole value.
   */
  ByteBuffer getValue(long laneId, ByteBuffer valueBuffer) throws PersistenceException;

  MapIterator getMap(long laneId);

  Batch createBatch();

}
