/*
 * Builds RocksDB key-value stores from a configuration value. It validates the configuration,
 * copies its tuning parameters into Options, then opens either a plain store at a local path or a
 * snapshot-backed one. For the snapshot path, a snapshot context is obtained from a service chosen
 * by the remote root, DbSnapshots prepares the work directory and restores the newest snapshot
 * into its db directory, and only then is RocksDB opened on that directory. Any failure after the
 * snapshot manager exists closes it before the error is rethrown as a PersistenceException.
 */
package nstream.persist.store.rocksdb.inner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.KvStoreFactory;
import nstream.persist.store.rocksdb.inner.config.RocksDbParams;
import nstream.persist.store.rocksdb.inner.config.RocksStoreConfig;
import nstream.persist.store.rocksdb.inner.config.SnapshotRocksStoreConfig;
import nstream.persist.store.snapshot.SnapshotContext;
import nstream.persist.store.snapshot.SnapshotException;
import nstream.persist.store.snapshot.SnapshotService;
import nstream.persist.store.snapshot.SnapshotServiceLoader;

import org.rocksdb.RocksDBException;

import swim.concurrent.Stage;
import swim.structure.Value;

/**
 * Factory for creating RocksDb stores.
 */
public final class RocksDbStoreFactory implements KvStoreFactory {

  private static final Logger LOG = Logger.getLogger(RocksDbStoreFactory.class.getName());

  /**
   * With zero history, DbSnapshots deletes each local checkpoint directory as soon as it has been
   * pushed to a snapshot: for checkpoint n, n + 1 > 0 holds and the removed index is n - 0 = n.
   */
  private static final int DEFAULT_HISTORY = 0;

  /**
   * Opens a store at <code>storeDir</code>.
   *
   * @param storeDir the directory to store the database in.
   * @param storeOpts options for configuring the database.
   * @return a RocksDB store instance.
   * @throws PersistenceException if an issue occurs
   */
  private static KvStoreApi open(final String storeDir, final Options storeOpts)
      throws PersistenceException {

    LOG.info(() -> String.format("Opening a store at %s without snapshot support.", storeDir));

    final RocksStoreRoot.Factory factory;
    try {
      factory = RocksStoreRoot.Factory.open(storeDir, storeOpts);
    } catch (final RocksDBException e) {
      throw new PersistenceException(e);
    }
    return factory.withoutSnapshots();
  }

  @Override
  public String getName() {
    return "RocksDB";
  }

  @Override
  public KvStoreApi openKvStore(final String storeName,
                                final Value def,
                                final Stage stage)
      throws PersistenceException {

    // A definition that cannot be cast to the RocksDB form yields null, which is reported as an
    // invalid configuration.
    final RocksStoreConfig config = RocksStoreConfig.FORM.cast(def);
    if (config == null) {
      LOG.severe("The configuration parameters were not valid for the RocksDB store.");
      throw new PersistenceException("Invalid RocksDB store configuration.");
    }

    final RocksDbParams params = config.getParams();
    final Options options = new Options();
    // Only parameters that are present are copied; the setters reject non-positive sizes with
    // IllegalArgumentException.
    params.getWriteBufferSize().ifPresent(options::setWriteBufferSize);
    params.getMaxWalSize().ifPresent(options::setMaxWalSize);
    options.setSmallDb(params.smallDb());

    // One branch handles a purely local configuration and the other a snapshot configuration; the
    // stage is only used by the snapshot branch.
    return config.map(local -> open(local.storePath(), options),
                      withSnapshots -> openWithSnapshots(options, withSnapshots, stage));
  }

  /**
   * Open a store that has snapshots enabled.
   */
  private static KvStoreApi openWithSnapshots(final Options options,
                                              final SnapshotRocksStoreConfig config,
                                              final Stage stage) throws PersistenceException {
    LOG.info("Opening a store with snapshot support.");

    // This is created outside the try, so a failure here leaves nothing to close.
    final DbSnapshots snapshots = openSnapshots(config);
    try {
      // This must run before RocksDB opens the directory, because restoring copies snapshot files
      // into it and skips names that already exist.
      final File dbPath = snapshots.init();
      final RocksStoreRoot.Factory factory =
          RocksStoreRoot.Factory.open(dbPath.getAbsolutePath(), options);
      return factory.withSnapshots(snapshots, config, stage);
    } catch (SnapshotException e) {
      LOG.log(Level.SEVERE, "Failed to initialize the snapshot repository.", e);
      // Closing here releases the snapshot context; a failure to close is attached to the original
      // exception as suppressed.
      closeAfterFailure(snapshots, e);
      throw new PersistenceException("Failed to initialize local snapshot repository.", e);
    } catch (IOException e) {
      LOG.log(Level.SEVERE, "Failed to create the snapshot repository.", e);
      closeAfterFailure(snapshots, e);
      throw new PersistenceException("Failed to create local snapshot repository.", e);
    } catch (RocksDBException e) {
      LOG.log(Level.SEVERE, "Failed to open the database after restoring a snapshot.", e);
      closeAfterFailure(snapshots, e);
      throw new PersistenceException(e);
    }
  }

  /**
   * Closes the snapshots of a store that failed to open. A failure to close is added to the cause.
   */
  private static void closeAfterFailure(final DbSnapshots snapshots, final Exception cause) {
    try {
      snapshots.close();
    } catch (SnapshotException e) {
      cause.addSuppressed(e);
    }
  }

  private static DbSnapshots openSnapshots(final SnapshotRocksStoreConfig config)
      throws PersistenceException {
    try {
      final SnapshotService snapshotService = SnapshotServiceLoader.findSnapshotService(
          config.getRemoteSnapshotsRoot());
      final SnapshotContext context = snapshotService
          .open(config.getRemoteSnapshotsRoot(), config.getSnapshotStoreParams());
      return new DbSnapshots(context, Paths.get(config.getLocalStorePath()),
                             config.getKeepHistory().orElse(DEFAULT_HISTORY));
    } catch (SnapshotException e) {
      throw new PersistenceException("Failed to initialize snapshots.", e);
    }
  }

}
