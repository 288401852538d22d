package nstream.persist.store.rocksdb.inner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Optional;
import java.util.logging.Logger;

import nstream.persist.store.snapshot.FileSupplier;
import nstream.persist.store.snapshot.SnapshotContext;
import nstream.persist.store.snapshot.SnapshotException;
import nstream.persist.store.snapshot.SnapshotFile;
import nstream.persist.store.snapshot.SnapshotResource;
import nstream.persist.store.snapshot.SnapshotWriter;

/**
 * Provides integration between the low level {@link SnapshotService} and the database.
 *
 * <p>This handles the following tasks:
 * <ol>
 *   <li>Setting up directories for the database.</li>
 *   <li>Managing local checkpoints of the database for snapshotting</li>
 *   <li>Restoring snapshots to the database directory.</li>
 *   <li>Creating snapshots of the database and updating the {@link SnapshotService} instance of
 *   them</li>
 *   <li>Managing deletion of old checkpoints.</li>
 * </ol>
 * </p>
 *
 * <p>The work directory for the database has the following structure:
 *
 * <pre>
 * work_dir
 *   - checkpoints
 *   - db
 * </pre>
 *
 * Where <code>db</code> is the path for the active database (and the path will be used for
 * restored checkpoints) and <code>checkpoints</code> is a temporary directory used for the
 * construction of database checkpoints that will be converted to snapshots.
 * </p>
 */
class DbSnapshots implements SnapshotResource {

  /**
   * Setup and restore steps log at info level; failures that stop initialisation are logged as
   * severe before throwing.
   */
  private static final Logger LOG = Logger.getLogger(DbSnapshots.class.getName());

  /**
   * Buffer size used when moving files from a snapshot to the database.
   */
  private static final int BUFFER_SIZE = 4096;

  /**
   * Name of the database directory.
   */
  private static final String DB_NAME = "db";

  /**
   * Name of the checkpoints directory.
   */
  private static final String CP_NAME = "checkpoints";

  private final SnapshotContext context;

  private final Path workDir;
  private final Path dbPath;
  private final File checkpointsPath;

  /**
   * Number of most recent local checkpoints kept after each snapshot; zero removes every
   * checkpoint once it has been pushed.
   */
  private final int keepHistory;

  /**
   * Set only after restore completes. createSnapshot refuses to run while it is false, and close
   * resets it.
   */
  private boolean initialized = false;

  /**
   * Source of checkpoint numbers. It restarts at zero for each instance, which is why init empties
   * the checkpoints directory.
   */
  private long counter = 0L;


  /**
   * Constructs a new snapshot manager that optionally retains some historical snapshots.
   *
   * @param context a snapshot context representing where and how the snapshots are stored.
   * @param workDir the directory which will be managed to hold the snapshots and checkpoints.
   * @param keepHistory the number of historic versions of the store to retain (if possible).
   * @throws IllegalArgumentException if <code>context</code> or <code>workDir</code> are
   * <code>null</code> or if <code>keepHistory</code> is negative.
   */
  DbSnapshots(
      final SnapshotContext context,
      final Path workDir,
      final int keepHistory) {

    if (context == null || workDir == null) {
      throw new IllegalArgumentException(
          "Snapshot context and work directory must both be non-null.");
    }
    if (keepHistory < 0) {
      throw new IllegalArgumentException("History length cannot be negative.");
    }
    this.keepHistory = keepHistory;

    this.context = context;
    this.workDir = workDir;
    this.dbPath = workDir.resolve(DB_NAME);
    this.checkpointsPath = workDir.resolve(CP_NAME).toFile();
  }

  /**
   * Constructs a directory name for a checkpoint from <code>n</code>.
   *
   * @param n some integer.
   * @return a directory name for a checkpoint that contains <code>n</code>.
   */
  private static String cpDirName(final long n) {
    // Zero-padded to ten digits so names sort in numeric order up to 9999999999; 42 gives
    // "checkpoint-0000000042".
    return String.format("checkpoint-%010d", n);
  }

  /**
   * Deletes <code>file</code> and all of its children.
   *
   * @param file a file to delete.
   * @throws SnapshotException if the deletion fails.
   */
  private static void delete(final File file) throws SnapshotException {
    // listFiles returns null for a plain file or an unreadable directory, so this method only
    // deletes directories.
    final File[] entries = file.listFiles();
    if (entries == null) {
      throw new SnapshotException(String.format("Failed to list directory for deletion: %s", file));
    } else {
      for (final File entry : entries) {
        if (entry.isDirectory()) {
          delete(entry);
        } else {
          if (!entry.delete()) {
            throw new SnapshotException(String.format("Failed to delete file: %s", entry));
          }
        }
      }
    }

    // Children are removed first because a directory must be empty before it can be deleted.
    if (!file.delete()) {
      throw new SnapshotException(String.format("Failed to delete directory: %s", file));
    }
  }

  /**
   * Opens <code>file</code> for reading.
   *
   * @param file a file to open.
   * @return an input stream over the contents of <code>file</code>.
   * @throws IOException if an I/O error occurs while opening the file.
   */
  private static InputStream open(final File file) throws IOException {
    return new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
  }

  /**
   * Initializes the database work directory. If snapshots are available, the most recent snapshot
   * will be restored. In either case, a directory to used for the database is returned.
   *
   * @return a <code>File</code> representing a directory to be used for the database.
   * @throws SnapshotException on errors configuring snapshots.
   * @throws IOException on other I/O errors.
   */
  File init()
      throws SnapshotException, IOException {
    LOG.info("Initializing snapshots.");

    // create the work directory.
    final File workFile = workDir.toFile();
    LOG.info(() -> String.format("Creating the snapshot work directory at %s.", workDir));
    if (workFile.exists()) {
      if (!workFile.isDirectory()) {
        final String msg =
            String.format("Work path %s exists but is not a directory.", workDir);
        LOG.severe(msg);
        throw new SnapshotException(msg);
      }
    } else {
      if (!workFile.mkdir()) {
        final String msg = String.format("Work directory %s could not be created.", workDir);
        LOG.severe(msg);
        throw new SnapshotException(msg);
      }
    }

    // create (if necessary) the database directory.
    final File dbFile = dbPath.toFile();
    if (dbFile.exists()) {
      if (!dbFile.isDirectory()) {
        final String msg = String.format("Database path %s exists but is not a directory.", dbFile);
        LOG.severe(msg);
        throw new SnapshotException(msg);
      }
      LOG.info(() -> String.format("Database directory %s already exists.", dbFile));
    } else {
      LOG.info(() -> String.format("Creating database directory %s.", dbFile));
      if (!dbFile.mkdir()) {
        throw new SnapshotException(String.format("DB directory %s could not be created.", dbPath));
      }
    }

    // de-initialize the checkpoints directory (if necessary)
    if (checkpointsPath.exists()) {
      // Stale checkpoints are discarded because the counter restarts at zero and would reuse their
      // names.
      LOG.info(() -> String.format("Removing old checkpoints directory %s.", checkpointsPath));
      delete(checkpointsPath);
    }

    // re-create the checkpoints directory.
    LOG.info(() -> String.format("Creating checkpoints directory %s.", checkpointsPath));
    if (!checkpointsPath.mkdir()) {
      final String msg = String.format("Checkpoint directory %s could not be created.", checkpointsPath);
      LOG.severe(msg);
      throw new SnapshotException(msg);
    }

    // Restoration runs last, after every directory exists, and it is the step that sets
    // initialized.
    restore(dbFile);
    return dbFile;
  }

  /**
   * Restores the latest snapshot (if any), populating <code>dbFile</code> if necessary.
   *
   * @param dbFile A directory to restore a snapshot to, must already exist.
   * @throws SnapshotException if an error occurred restoring the snapshot.
   * @throws IOException if there was an error accessing the filesystem.
   */
  private void restore(final File dbFile)
      throws SnapshotException, IOException {

    // Empty when no snapshot exists, in which case the database directory is left as it is.
    final Optional<Iterator<SnapshotFile>> snapshot = context.restoreLatest();
    if (snapshot.isPresent()) {
      LOG.info("Attempting to restore a snapshot.");

      final Iterator<SnapshotFile> contents = snapshot.get();
      final byte[] buffer = new byte[BUFFER_SIZE];

      while (contents.hasNext()) {

        final SnapshotFile file = contents.next();
        final File target = new File(dbFile, file.getName());

        // Files already in the database directory are kept and never overwritten by the snapshot
        // copy.
        if (!target.exists()) {
          LOG.fine(() -> String.format("Restoring %s.", file.getName()));
          try (final InputStream in = file.getContents(); FileOutputStream out = new FileOutputStream(target)) {
            int readCount;
            // read returns -1 at the end of the stream. With a non-empty buffer it never returns
            // zero before then.
            while ((readCount = in.read(buffer)) > 0) {
              out.write(buffer, 0, readCount);
            }
          }
        } else {
          LOG.fine(() -> String.format("Skipping %s.", file.getName()));
        }
      }

    } else {
      LOG.info("No snapshots to restore.");
    }

    // Reached only when every file was copied. An exception leaves the manager uninitialized.
    initialized = true;
  }

  /**
   * Creates a snapshot of using <code>snapshots</code> to make a checkpoint.
   *
   * @param snapshots a function which takes a <code>File</code> target and creates a checkpoint in
   * that directory. This is generally expected to be a RocksDB checkpoint.
   * @throws IllegalArgumentException if <code>snapshots</code> is <code>null</code>.
   * @throws SnapshotException if an error is encountered creating the snapshot or if the manager
   * hasn't been initialized.
   */
  void createSnapshot(final CheckpointFunction snapshots) throws SnapshotException {
    LOG.info("Attempting to create a new snapshot.");

    if (snapshots == null) {
      throw new IllegalArgumentException("Database snap-shotter must be non-null.");
    }
    if (!initialized) {
      throw new SnapshotException("Not successfully initialized.");
    }

    // create a checkpoint.
    final long n = this.counter;
    // The number is consumed before the checkpoint is attempted, so a failed attempt leaves a gap
    // and a name is never reused.
    this.counter += 1L;
    final String dirName = cpDirName(n);
    final File cpDir = new File(checkpointsPath, dirName);

    LOG.info(() -> String.format("Creating checkpoint at %s.", cpDir));
    snapshots.createCheckpoint(cpDir);

    // Null means the checkpoint did not produce a readable directory.
    final File[] files = cpDir.listFiles();
    if (files == null) {
      LOG.severe(() -> String.format("Could not list a checkpoint at %s.", cpDir));
      throw new SnapshotException("Could not enumerate checkpoint exception.");
    }

    // push the files in the directory to the snapshot service
    try (SnapshotWriter writer = context.writeSnapshot()) {
      for (final File file : files) {
        // The length is read once here, so size() reports the file's length at listing time even
        // if provide() is called later.
        final long len = file.length();
        LOG.fine(() -> String.format("Adding %s to a snapshot (len = %d).", file, len));
        writer.pushFile(file.getName(), new FileSupplier() {
          @Override
          public InputStream provide() throws IOException {
            // Each call opens a fresh stream, so the writer decides when and how often the file is
            // read.
            return DbSnapshots.open(file);
          }

          @Override
          public long size() {
            return len;
          }
        });
      }
    }

    // delete an old checkpoint (if necessary).
    if ((n + 1L) > this.keepHistory) {
      // Runs only after the writer has closed. With keepHistory k, checkpoint n - k is removed,
      // leaving n - k + 1 through n. For k = 2 and n = 5, checkpoint 3 is deleted and 4 and 5
      // remain. With k = 0 the checkpoint just pushed is removed.
      LOG.info("Removing old checkpoint.");
      final long d = n - this.keepHistory;
      final File toRemove = new File(checkpointsPath, cpDirName(d));
      // Guarded because a failed earlier attempt can leave no directory under that number.
      if (toRemove.exists() && toRemove.isDirectory()) {
        delete(toRemove);
      }
    }
  }

  @Override
  public void close() throws SnapshotException {
    // Cleared before closing the context, so later createSnapshot calls fail even if closing
    // throws.
    this.initialized = false;
    this.context.close();
  }

}
