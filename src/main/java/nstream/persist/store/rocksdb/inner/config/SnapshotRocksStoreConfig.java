/*
 * Config variant for a store kept at a local path, together with a snapshot interval and a remote
 * snapshots root URI. The constructor arguments are required and fixed: the root, path and nested
 * store params must be non-null and the interval positive, and any violation throws
 * IllegalArgumentException. Retry delay, retry count and history length are optional and mutable;
 * they are stored as -1 when unset and returned as empty optionals. with and map always take the
 * snapshot branch.
 */
package nstream.persist.store.rocksdb.inner.config;

import java.util.Objects;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.function.Consumer;

import nstream.persist.api.PersistenceException;

import swim.structure.Value;
import swim.uri.Uri;

public class SnapshotRocksStoreConfig implements RocksStoreConfig {

  private final RocksDbParams params;

  private final Uri remoteSnapshotsRoot;

  private final String localStorePath;

  private final long snapshotInterval;

  /**
   * Nested params for the snapshot store, kept unread here and written by the form as is.
   */
  private final Value storeParams;

  /**
   * All three optional settings use -1 as the unset marker; zero is a valid set value.
   */
  private long initialRetryDelay;

  private int maxRetries;

  private int keepHistory;

  public SnapshotRocksStoreConfig(Uri remoteSnapshotsRoot, String localStorePath,
                                  long snapshotInterval, Value storeParams) {
    if (remoteSnapshotsRoot == null || localStorePath == null || storeParams == null) {
      throw new IllegalArgumentException("Remote snapshots URI, local store path and store parameters must all be non-null.");
    }
    // Must be strictly positive. Cast gives null for such an interval before it gets here.
    if (snapshotInterval <= 0L) {
      throw new IllegalArgumentException("Snapshot interval must be positive.");
    }
    this.params = new RocksDbParams();
    this.remoteSnapshotsRoot = remoteSnapshotsRoot;
    this.localStorePath = localStorePath;
    this.snapshotInterval = snapshotInterval;
    this.storeParams = storeParams;
    // The optional settings start unset; the form sets them afterwards only when the record holds
    // a non-negative value.
    this.initialRetryDelay = -1L;
    this.maxRetries = -1;
    this.keepHistory = -1;
  }

  @Override
  public void with(Consumer<LocalRocksStoreConfig> local, Consumer<SnapshotRocksStoreConfig> snapshot) {
    // The local consumer is ignored.
    snapshot.accept(this);
  }

  @Override
  public <T> T map(ConfigFunction<LocalRocksStoreConfig, T> local,
                   ConfigFunction<SnapshotRocksStoreConfig, T> snapshot) throws PersistenceException {
    return snapshot.apply(this);
  }

  @Override
  public RocksDbParams getParams() {
    return params;
  }

  public Uri getRemoteSnapshotsRoot() {
    return remoteSnapshotsRoot;
  }

  public String getLocalStorePath() {
    return localStorePath;
  }

  public long getSnapshotInterval() {
    return snapshotInterval;
  }

  public OptionalLong getInitialRetryDelay() {
    // Any negative value reads as empty, but the setter stores only non-negative ones.
    if (initialRetryDelay >= 0L) {
      return OptionalLong.of(initialRetryDelay);
    }
    return OptionalLong.empty();
  }

  public void setInitialRetryDelay(long delay) {
    // Zero is allowed here, unlike the positive-only sizes in RocksDbParams. Example:
    // setInitialRetryDelay(0) stores 0, and the getter returns OptionalLong.of(0).
    if (delay < 0L) {
      throw new IllegalArgumentException("The initial retry delay must be non-negative.");
    }
    this.initialRetryDelay = delay;
  }

  public OptionalInt getMaxRetries() {
    if (maxRetries >= 0) {
      return OptionalInt.of(maxRetries);
    }
    return OptionalInt.empty();
  }

  public void setMaxRetries(int retries) {
    // Zero retries is a valid setting, distinct from unset (-1).
    if (retries < 0) {
      throw new IllegalArgumentException("The maximum number of retries must be non-negative.");
    }
    this.maxRetries = retries;
  }

  public OptionalInt getKeepHistory() {
    if (keepHistory >= 0) {
      return OptionalInt.of(keepHistory);
    }
    return OptionalInt.empty();
  }

  public void setKeepHistory(int history) {
    // A history length of zero is accepted; -1 is kept for unset.
    if (history < 0) {
      throw new IllegalArgumentException("The history length must be non-negative.");
    }
    this.keepHistory = history;
  }

  /**
   * Returns the stored Value field itself.
   */
  public Value getSnapshotStoreParams() {
    return storeParams;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SnapshotRocksStoreConfig that = (SnapshotRocksStoreConfig) o;
    // Equality covers every field, including the mutable params and optional settings, so an unset
    // setting and a zero setting differ.
    return snapshotInterval == that.snapshotInterval && initialRetryDelay == that.initialRetryDelay && maxRetries == that.maxRetries
        && keepHistory == that.keepHistory
        && Objects.equals(params, that.params) && Objects.equals(remoteSnapshotsRoot, that.remoteSnapshotsRoot)
        && Objects.equals(localStorePath, that.localStorePath) && Objects.equals(storeParams, that.storeParams);
  }

  @Override
  public int hashCode() {
    return Objects.hash(params, remoteSnapshotsRoot, localStorePath, snapshotInterval, initialRetryDelay, maxRetries,
        keepHistory, storeParams);
  }

  @Override
  public String toString() {
    return "SnapshotRocksStoreConfig{" +
        "params=" + params +
        ", remoteSnapshotsRoot=" + remoteSnapshotsRoot +
        ", localStorePath='" + localStorePath + '\'' +
        ", snapshotInterval=" + snapshotInterval +
        ", initialRetryDelay=" + initialRetryDelay +
        ", maxRetries=" + maxRetries +
        ", keepHistory=" + keepHistory +
        ", storeParams=" + storeParams +
        '}';
  }

}
