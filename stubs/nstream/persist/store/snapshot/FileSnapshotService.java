// Stand-in for the remote snapshot store, a server that can't be had here: it keeps each snapshot
// as a numbered folder under a local "file:" root.
package nstream.persist.store.snapshot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import swim.structure.Value;
import swim.uri.Uri;

final class FileSnapshotService implements SnapshotService {

  /**
   * A snapshot is written under this suffix and renamed to its bare number once its writer closes.
   */
  private static final String PARTIAL = ".partial";

  @Override
  public SnapshotContext open(Uri root, Value config) throws SnapshotException {
    final Path dir = Paths.get(root.path());
    try {
      Files.createDirectories(dir);
    } catch (IOException e) {
      throw new SnapshotException(String.format("Could not create snapshot root %s.", dir), e);
    }
    return new Context(dir);
  }

  /**
   * The highest snapshot number under <code>root</code>, counting unfinished ones when
   * <code>partial</code> is set; -1 when there is none.
   */
  private static long latest(Path root, boolean partial) throws SnapshotException {
    try (Stream<Path> entries = Files.list(root)) {
      return entries.map(p -> p.getFileName().toString())
          .map(name -> partial && name.endsWith(PARTIAL)
              ? name.substring(0, name.length() - PARTIAL.length()) : name)
          .filter(name -> name.matches("[0-9]+"))
          .mapToLong(Long::parseLong)
          .max().orElse(-1L);
    } catch (IOException e) {
      throw new SnapshotException(String.format("Could not list snapshots in %s.", root), e);
    }
  }

  private static final class Context implements SnapshotContext {

    private final Path root;

    Context(Path root) {
      this.root = root;
    }

    @Override
    public Optional<Iterator<SnapshotFile>> restoreLatest() throws SnapshotException {
      final long n = latest(root, false);
      if (n < 0L) {
        return Optional.empty();
      }
      try (Stream<Path> files = Files.list(root.resolve(Long.toString(n)))) {
        final List<SnapshotFile> contents = files.map(File::new).collect(Collectors.toList());
        return Optional.of(contents.iterator());
      } catch (IOException e) {
        throw new SnapshotException(String.format("Could not read snapshot %d.", n), e);
      }
    }

    @Override
    public SnapshotWriter writeSnapshot() throws SnapshotException {
      final String name = Long.toString(latest(root, true) + 1L);
      final Path dir = root.resolve(name + PARTIAL);
      try {
        Files.createDirectory(dir);
      } catch (IOException e) {
        throw new SnapshotException(String.format("Could not start snapshot %s.", name), e);
      }
      return new Writer(dir, root.resolve(name));
    }

    @Override
    public void close() {
      // Nothing is held open between snapshots.
    }

  }

  private static final class File implements SnapshotFile {

    private final Path path;

    File(Path path) {
      this.path = path;
    }

    @Override
    public String getName() {
      return path.getFileName().toString();
    }

    @Override
    public InputStream getContents() throws IOException {
      return Files.newInputStream(path);
    }

  }

  private static final class Writer implements SnapshotWriter {

    private final Path dir;
    private final Path target;
    private boolean failed = false;

    Writer(Path dir, Path target) {
      this.dir = dir;
      this.target = target;
    }

    @Override
    public void pushFile(String name, FileSupplier contents) throws SnapshotException {
      try (InputStream in = contents.provide()) {
        Files.copy(in, dir.resolve(name));
      } catch (IOException e) {
        failed = true;
        throw new SnapshotException(String.format("Could not push %s.", name), e);
      }
    }

    /**
     * Publishes the snapshot unless a push failed; a failed one stays partial and is never restored.
     */
    @Override
    public void close() throws SnapshotException {
      if (failed) {
        return;
      }
      try {
        Files.move(dir, target, StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException e) {
        throw new SnapshotException(String.format("Could not publish snapshot %s.", target), e);
      }
    }

  }

}
