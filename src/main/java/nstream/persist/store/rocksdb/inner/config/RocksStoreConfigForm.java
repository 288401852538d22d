/*
 * Converts store configs to and from swim structure records. mold writes the shared RocksDB params
 * first, then an enableSnapshots flag and the fields of the concrete variant. cast reads that flag
 * to choose which variant to build, then applies the shared params to it. Optional numeric fields
 * are written only when present, and on reading a missing or out-of-range value leaves the option
 * unset.
 */
package nstream.persist.store.rocksdb.inner.config;

import swim.structure.Form;
import swim.structure.Item;
import swim.structure.Record;
import swim.structure.Value;
import swim.uri.Uri;

class RocksStoreConfigForm extends Form<RocksStoreConfig> {

  private static final String SNAPSHOT_KEY = "enableSnapshots";

  private static final String PATH_KEY = "path";

  private static final String WRITE_BUFFER_KEY = "writeBufferSize";

  private static final String MAX_WAL_SIZE_KEY = "maxWalSize";

  private static final String SMALL_DB_KEY = "smallDb";

  private static final String SNAPSHOT_INTERVAL_KEY = "snapshotInterval";

  private static final String REMOTE_SNAPSHOTS_KEY = "remoteSnapshotsRoot";

  private static final String INITIAL_RETRY_DELAY_KEY = "initialRetryDelay";

  private static final String MAX_RETRIES_KEY = "maxRetries";

  private static final String STORE_CONFIG_KEY = "snapshotStoreConfig";

  private static final String KEEP_HISTORY_KEY = "keepHistory";

  @Override
  public Class<?> type() {
    return RocksStoreConfig.class;
  }

  @Override
  public Item mold(RocksStoreConfig rocksStoreConfig) {
    final Record record = Record.create();
    final RocksDbParams params = rocksStoreConfig.getParams();
    // Unset sizes are left out rather than written as -1.
    params.getWriteBufferSize().ifPresent(n -> record.slot(WRITE_BUFFER_KEY, n));
    params.getMaxWalSize().ifPresent(n -> record.slot(MAX_WAL_SIZE_KEY, n));
    // smallDb is always written, even when it holds its default.
    record.slot(SMALL_DB_KEY, params.smallDb());

    rocksStoreConfig.with(local -> {
      record.slot(SNAPSHOT_KEY, false);
      record.slot(PATH_KEY, local.storePath());
    }, snapshot -> {
      record.slot(SNAPSHOT_KEY, true);
      record.slot(SNAPSHOT_INTERVAL_KEY, snapshot.getSnapshotInterval());
      record.slot(PATH_KEY, snapshot.getLocalStorePath());
      record.slot(REMOTE_SNAPSHOTS_KEY, snapshot.getRemoteSnapshotsRoot().toString());
      snapshot.getInitialRetryDelay().ifPresent(n -> record.slot(INITIAL_RETRY_DELAY_KEY, n));
      snapshot.getMaxRetries().ifPresent(n -> record.slot(MAX_RETRIES_KEY, n));
      snapshot.getKeepHistory().ifPresent(n -> record.slot(KEEP_HISTORY_KEY, n));
      // The nested store params value is embedded as is under snapshotStoreConfig.
      record.slot(STORE_CONFIG_KEY, snapshot.getSnapshotStoreParams());
    });
    return record.commit();
  }

  private static Long nullablePosLongParam(Value value, String name) {
    // Entries without a long value fall back to -1, and zero or negative values become null,
    // meaning unset. Example: writeBufferSize 0 reads as null, and cast then leaves the size
    // unset.
    Long param = value.get(name).longValue(-1L);
    if (param <= 0L) {
      param = null;
    }
    return param;
  }

  @Override
  public RocksStoreConfig cast(Item item) {
    final Value value = item.toValue();
    // A missing flag means a local config is built.
    boolean snapshot = value.get(SNAPSHOT_KEY).booleanValue(false);
    String path = value.get(PATH_KEY).stringValue(null);
    Long writeBufferSize = RocksStoreConfigForm.nullablePosLongParam(value, WRITE_BUFFER_KEY);
    Long maxWalSize = RocksStoreConfigForm.nullablePosLongParam(value, MAX_WAL_SIZE_KEY);
    // A missing smallDb falls back to the shared default, false.
    boolean smallDb = value.get(SMALL_DB_KEY).booleanValue(RocksDbParams.DEFAULT_SMALL_DB);
    RocksStoreConfig config;
    RocksDbParams params;
    if (snapshot) {
      final String remoteRoot = value.get(REMOTE_SNAPSHOTS_KEY).stringValue(null);
      final long snapshotInterval = value.get(SNAPSHOT_INTERVAL_KEY).longValue(-1L);
      // Uri.parse runs only when the key held a string.
      final Uri remoteRootUri = remoteRoot != null ? Uri.parse(remoteRoot) : null;
      final Value snapshotStoreConfig = value.get(STORE_CONFIG_KEY);
      // Missing required fields or an interval that is not positive give null rather than an
      // exception.
      if (path == null || remoteRootUri == null || snapshotInterval <= 0L) {
        return null;
      }
      // The required fields are already checked, so the constructor's checks pass; an absent store
      // config entry is replaced by an empty record.
      final SnapshotRocksStoreConfig snapshotConf = new SnapshotRocksStoreConfig(remoteRootUri, path, snapshotInterval,
          snapshotStoreConfig != null ? snapshotStoreConfig : Record.empty());
      config = snapshotConf;
      params = snapshotConf.getParams();
      // Retry and history options accept zero; negative or missing entries keep them unset.
      long initialRetryDelay = value.get(INITIAL_RETRY_DELAY_KEY).longValue(-1L);
      int maxRetries = value.get(MAX_RETRIES_KEY).intValue(-1);
      int keepHistory = value.get(KEEP_HISTORY_KEY).intValue(-1);
      if (initialRetryDelay >= 0L) {
        snapshotConf.setInitialRetryDelay(initialRetryDelay);
      }
      if (maxRetries >= 0) {
        snapshotConf.setMaxRetries(maxRetries);
      }
      if (keepHistory >= 0) {
        snapshotConf.setKeepHistory(keepHistory);
      }
    } else {
      if (path == null) {
        return null;
      }
      final LocalRocksStoreConfig local = new LocalRocksStoreConfig(path);
      config = local;
      params = local.getParams();
    }

    // The shared params are applied the same way to whichever variant was built.
    if (writeBufferSize != null) {
      params.setWriteBufferSize(writeBufferSize);
    } else {
      params.unsetWriteBufferSize();
    }
    if (maxWalSize != null) {
      params.setMaxWalSize(maxWalSize);
    } else {
      params.unsetMaxWalSize();
    }
    params.setSmallDb(smallDb);
    return config;
  }
}
