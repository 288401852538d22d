// Stand-in for the host platform's persistence API (not served by any registry here).
package nstream.persist.api.kv;

import nstream.persist.api.PersistenceException;

import swim.concurrent.Stage;
import swim.structure.Value;

/**
 * Found by the host through java.util.ServiceLoader and picked by its name.
 */
public interface KvStoreFactory {

  String getName();

  KvStoreApi openKvStore(String storeName, Value def, Stage stage) throws PersistenceException;

}
