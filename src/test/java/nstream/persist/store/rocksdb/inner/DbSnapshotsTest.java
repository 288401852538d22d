/*
 * Tests DbSnapshots against a snapshot service found for a file URI under the JUnit temporary
 * folder. Checkpoints are produced by callbacks that write files into the folder they are handed,
 * and init restores the newest snapshot into a work path. Within a test every DbSnapshots shares
 * that remote root, so an instance on a new work path sees what earlier instances stored. init
 * must come before createSnapshot, and the history count decides how many local checkpoint folders
 * remain.
 */
package nstream.persist.store.rocksdb.inner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import nstream.persist.store.snapshot.SnapshotContext;
import nstream.persist.store.snapshot.SnapshotException;
import nstream.persist.store.snapshot.SnapshotServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import swim.structure.Value;
import swim.uri.Uri;

class DbSnapshotsTest {

  @TempDir
  Path dir;

  /**
   * Each call opens a fresh context on the same remote root, so the instances in one test share
   * their stored snapshots.
   */
  private SnapshotContext remote() throws SnapshotException {
    final Uri root = Uri.parse(dir.resolve("remote").toUri().toString());
    return SnapshotServiceLoader.findSnapshotService(root).open(root, Value.absent());
  }

  /**
   * A checkpoint holding one file <code>name</code> with <code>contents</code>.
   */
  private static CheckpointFunction checkpoint(String name, String contents) {
    // The callback gets the checkpoint folder, creates it with any parents and writes one file
    // into it; an IOException is wrapped in SnapshotException, the checked exception the callback
    // may throw.
    return path -> {
      try {
        Files.createDirectories(path.toPath());
        Files.writeString(path.toPath().resolve(name), contents);
      } catch (IOException e) {
        throw new SnapshotException("Could not write the checkpoint.", e);
      }
    };
  }

  @Test
  void restoreCopiesTheLatestSnapshotAndKeepsFilesAlreadyThere() throws Exception {
    // Three snapshots: "data" twice, then "extra" alone; restore is expected to bring back only
    // the last one, so "data" must not appear.
    final DbSnapshots source = new DbSnapshots(remote(), dir.resolve("a"), 0);
    source.init();
    source.createSnapshot(checkpoint("data", "old"));
    source.createSnapshot(checkpoint("data", "new"));
    source.createSnapshot(checkpoint("extra", "theirs"));
    source.close();

    // Work path b already holds db/extra with "mine"; init must return the db folder and leave
    // that file as it is instead of writing "theirs" over it.
    Files.createDirectories(dir.resolve("b/db"));
    Files.writeString(dir.resolve("b/db/extra"), "mine");
    final File db = new DbSnapshots(remote(), dir.resolve("b"), 0).init();
    assertEquals("mine", Files.readString(db.toPath().resolve("extra")));

    // On an empty work path the db folder holds only the latest snapshot's single file.
    final File fresh = new DbSnapshots(remote(), dir.resolve("c"), 0).init();
    assertArrayEquals(new String[] {"extra"}, fresh.list());
    assertEquals("theirs", Files.readString(fresh.toPath().resolve("extra")));
  }

  @Test
  void keepHistoryLeavesTheNewestCheckpoints() throws Exception {
    // After four snapshots, history 0 must leave no checkpoint folders, while history 2 keeps the
    // newest two, named by a ten-digit zero-padded counter that starts at 0.
    for (int keep : new int[] {0, 2}) {
      final Path work = dir.resolve("work" + keep);
      final DbSnapshots snapshots = new DbSnapshots(remote(), work, keep);
      snapshots.init();
      for (int i = 0; i < 4; i++) {
        snapshots.createSnapshot(checkpoint("data", "v" + i));
      }
      final String[] left = work.resolve("checkpoints").toFile().list();
      // File.list gives no defined order, so the names are sorted before comparing.
      Arrays.sort(left);
      assertArrayEquals(keep == 0 ? new String[0]
          : new String[] {"checkpoint-0000000002", "checkpoint-0000000003"}, left);
    }
  }

  @Test
  void refusesSnapshotsBeforeInitAndAWorkPathThatIsAFile() throws Exception {
    // createSnapshot without a prior init must fail, and so must init when the work path is an
    // existing regular file.
    assertThrows(SnapshotException.class, () -> new DbSnapshots(remote(), dir.resolve("w"), 0)
        .createSnapshot(checkpoint("data", "v")));
    final Path file = Files.createFile(dir.resolve("file"));
    assertThrows(SnapshotException.class, () -> new DbSnapshots(remote(), file, 0).init());
  }

}
