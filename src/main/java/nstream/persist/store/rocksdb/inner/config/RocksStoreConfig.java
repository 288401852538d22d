/*
 * Common type of the local and snapshot store configs: with and map call the callback for the
 * concrete variant, and FORM converts configs to and from structured values.
 */
package nstream.persist.store.rocksdb.inner.config;

import java.util.function.Consumer;

import nstream.persist.api.PersistenceException;

import swim.structure.Form;

public interface RocksStoreConfig {

  Form<RocksStoreConfig> FORM = new RocksStoreConfigForm();

  void with(Consumer<LocalRocksStoreConfig> local, Consumer<SnapshotRocksStoreConfig> snapshot);

  <T> T map(ConfigFunction<LocalRocksStoreConfig, T> local, ConfigFunction<SnapshotRocksStoreConfig, T> snapshot)
      throws PersistenceException;
  
  RocksDbParams getParams();

}
