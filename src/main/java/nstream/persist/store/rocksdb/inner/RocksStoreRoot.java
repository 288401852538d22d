/*
 * Owns an entire RocksDB instance: its DBOptions, the database, the column family handles in
 * RocksResources, the RocksStore that serves reads and writes, and an optional snapshot resource.
 * Every key-value operation is delegated to the RocksStore. Factory.open opens the database with
 * the default family and one family per Keyspace. withoutSnapshots or withSnapshots then reads the
 * lane counter and builds the root, and the snapshot variant also schedules a periodic
 * SnapshotTask on the given Stage. close() releases everything in dependency order.
 */
package nstream.persist.store.rocksdb.inner;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.MapIterator;
import nstream.persist.store.rocksdb.inner.config.SnapshotRocksStoreConfig;

import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

import swim.concurrent.Cont;
import swim.concurrent.Stage;
import swim.concurrent.TaskRef;

public class RocksStoreRoot implements KvStoreApi {

  private final DBOptions options;
  private final RocksDB db;
  private final RocksStore store;
  private final RocksResources resources;
  /**
   * Stays null until registerSnapshots runs, and is set at most once.
   */
  private RocksSnapshots snapshots;

  /**
   * With these defaults, a missing retry delay and retry count make the first snapshot failure
   * final: retryDelay sees a count of 0 equal to a maximum of 0 and returns -1.
   */
  private static final long DEFAULT_SNAPSHOT_RETRY = 0;
  private static final int DEFAULT_MAX_RETRIES = 0;

  RocksStoreRoot(DBOptions options, RocksDB db, RocksResources resources, RocksStore store) {
    this.options = options;
    this.db = db;
    this.resources = resources;
    this.store = store;
    this.snapshots = null;
  }

  /**
   * Builds a checkpoint function over this database, wraps it in a task and arms the first timer.
   * The first snapshot therefore runs one interval after registration, and each run re-arms its
   * own timer from then on.
   */
  void registerSnapshots(DbSnapshots snapshots, SnapshotRocksStoreConfig config, Stage stage) {
    if (this.snapshots != null) {
      throw new IllegalStateException("Snapshots registered twice.");
    }
    RocksCheckpoint snapshotFn = new RocksCheckpoint(db, resources);
    // The lambda captures the snapshots parameter, which shadows the still-null field.
    SnapshotTask task = new SnapshotTask(() -> snapshots.createSnapshot(snapshotFn),
        config.getSnapshotInterval(),
        config.getInitialRetryDelay().orElse(DEFAULT_SNAPSHOT_RETRY),
        config.getMaxRetries().orElse(DEFAULT_MAX_RETRIES));
    TaskRef taskRef = stage.task(task);
    stage.setTimer(config.getSnapshotInterval(), taskRef::cue);
    this.snapshots = new RocksSnapshots(snapshots, task);
  }

  @Override
  public long laneId(String nodeUri, String laneName) throws PersistenceException {
    return store.laneId(nodeUri, laneName);
  }

  @Override
  public ByteBuffer getValue(long laneId, ByteBuffer valueBuffer) throws PersistenceException {
    return store.getValue(laneId, valueBuffer);
  }

  public MapIterator getMap(long laneId) {
    return store.getMap(laneId);
  }

  @Override
  public Batch createBatch() {
    return store.createBatch();
  }

  /**
   * Closes every resource in order even when earlier ones fail, and collects the non-fatal errors.
   * The last error becomes the cause and the earlier ones are attached as suppressed: if both
   * resources and db fail, db's error is the cause. A fatal error is wrapped and thrown at once,
   * and any later resources are left unclosed.
   */
  private static void closeAll(AutoCloseable... refs) throws PersistenceException {
    ArrayList<Throwable> ts = new ArrayList<>();
    for (AutoCloseable ref : refs) {
      try {
        ref.close();
      } catch (Throwable t) {
        if (Cont.isNonFatal(t)) {
          ts.add(t);
        } else {
          throw new PersistenceException(t);
        }
      }
    }
    if (!ts.isEmpty()) {
      Throwable last;
      if (ts.size() == 1) {
        last = ts.get(0);
      } else {
        last = ts.get(ts.size() - 1);
        for (int i = 0; i < ts.size() - 1; i++) {
          last.addSuppressed(ts.get(i));
        }
      }
      throw new PersistenceException("Failed to close database.", last);
    }
  }

  @Override
  public void close() throws PersistenceException {
    // The store syncs the write-ahead log first. The snapshots close next, before resources and
    // db, because stopping the task takes a final snapshot through a checkpoint built on them.
    // Options close last.
    if (snapshots != null) {
      closeAll(store, snapshots, resources, db, options);
    } else {
      closeAll(store, resources, db, options);
    }
  }

  /**
   * Holds an opened database, its options and its handles until a root is built; each with method
   * reads the lane counter again through RocksStore.open.
   */
  static final class Factory {

    final DBOptions options;
    final RocksDB db;
    final RocksResources resources;

    Factory(DBOptions options, RocksDB db, RocksResources resources) {
      this.options = options;
      this.db = db;
      this.resources = resources;
    }

    KvStoreApi withoutSnapshots() throws PersistenceException {
      try {
        RocksStore store = RocksStore.open(db, resources);
        return new RocksStoreRoot(options, db, resources, store);
      } catch (RocksDBException e) {
        throw new PersistenceException(e);
      }
    }

    KvStoreApi withSnapshots(DbSnapshots snapshots, SnapshotRocksStoreConfig config, Stage stage)
        throws PersistenceException {
      try {
        RocksStore store = RocksStore.open(db, resources);
        RocksStoreRoot root = new RocksStoreRoot(options, db, resources, store);
        root.registerSnapshots(snapshots, config, stage);
        return root;
      } catch (RocksDBException e) {
        throw new PersistenceException(e);
      }
    }

    /**
     * Descriptors list the default family first and then the keyspaces in enum order. RocksDB
     * fills handles in that same order, so each handle index matches its descriptor index.
     */
    public static Factory open(String path, Options opts) throws RocksDBException {

      int n = Keyspace.values().length;

      final ArrayList<ColumnFamilyDescriptor> descriptors =
          new ArrayList<>(n + 1);
      descriptors.add(
          new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY, new ColumnFamilyOptions()));

      for (Keyspace ks : Keyspace.values()) {
        descriptors.add(ks.descriptor(opts));
      }

      final ArrayList<ColumnFamilyHandle> handles = new ArrayList<>(n + 1);
      DBOptions dbOptions = dbOptions(opts);
      RocksDB db;
      try {
        db = RocksDB.open(dbOptions, path, descriptors, handles);
      } catch (RocksDBException e) {
        // The DBOptions are closed here because no Factory will own them after a failed open.
        dbOptions.close();
        throw e;
      } finally {
        // RocksDB copies the family options when it opens, so they are not needed after this.
        descriptors.forEach(descriptor -> descriptor.getOptions().close());
      }

      RocksResources resources =
          new RocksResources(handles.get(0), handles.get(1), handles.get(2), handles.get(3));

      return new Factory(dbOptions, db, resources);
    }

    /**
     * Settings: create the database and any missing families, use the processor count for
     * background jobs and parallelism, optionally tune for a small database, and cap the total WAL
     * size when one is configured.
     */
    private static DBOptions dbOptions(Options options) {
      DBOptions opts = new DBOptions();
      opts.setCreateIfMissing(true);
      opts.setCreateMissingColumnFamilies(true);
      opts.setMaxBackgroundJobs(Runtime.getRuntime().availableProcessors());
      if (options.smallDb()) {
        opts.optimizeForSmallDb();
      }
      opts.setIncreaseParallelism(Runtime.getRuntime().availableProcessors());
      options.getMaxWalSize().ifPresent(opts::setMaxTotalWalSize);
      return opts;
    }

  }

}
