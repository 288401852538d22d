/*
 * Config variant for a store kept only at a local path, holding its own RocksDbParams. Its with
 * and map always take the local branch, so callers can branch on the variant without instanceof
 * checks.
 */
package nstream.persist.store.rocksdb.inner.config;

import java.util.Objects;
import java.util.function.Consumer;

import nstream.persist.api.PersistenceException;

public class LocalRocksStoreConfig implements RocksStoreConfig {

  private final RocksDbParams params;

  private final String path;

  public LocalRocksStoreConfig(String path) {
    this.path = path;
    // Params start with every option unset; callers change them in place through getParams.
    this.params = new RocksDbParams();
  }

  public String storePath() {
    return path;
  }

  @Override
  public RocksDbParams getParams() {
    return params;
  }

  @Override
  public void with(Consumer<LocalRocksStoreConfig> local, Consumer<SnapshotRocksStoreConfig> snapshot) {
    // The snapshot consumer is ignored; only the local one runs.
    local.accept(this);
  }

  @Override
  public <T> T map(ConfigFunction<LocalRocksStoreConfig, T> local,
                   ConfigFunction<SnapshotRocksStoreConfig, T> snapshot) throws PersistenceException {
    return local.apply(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    LocalRocksStoreConfig that = (LocalRocksStoreConfig) o;
    // Two configs are equal only when the path and every param match.
    return Objects.equals(params, that.params) && Objects.equals(path, that.path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(params, path);
  }

  @Override
  public String toString() {
    return "LocalRocksStoreConfig{" +
        "params=" + params +
        ", path='" + path + '\'' +
        '}';
  }

}
