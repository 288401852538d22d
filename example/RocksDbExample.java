// Example host: does the host platform's part in front of the plug-in, and no more.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ServiceLoader;

import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.IoResult;
import nstream.persist.api.kv.IterationStatus;
import nstream.persist.api.kv.KeyValueBuffers;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.KvStoreFactory;
import nstream.persist.api.kv.MapIterator;
import nstream.persist.api.kv.ValueConsumer;

import swim.concurrent.ExecutorStage;
import swim.structure.Record;

/**
 * Opens the store that its <code>name=value</code> arguments configure, applies standard input to
 * the map lane "entries" of node "/example" (a line "key value" puts, a lone "key" removes), counts
 * the run in the value lane "runs" and prints what the store holds.
 */
public final class RocksDbExample {

  /**
   * Starting capacity in bytes of each direct buffer used to read map entries; an entry whose key
   * or value is larger is read again into bigger buffers sized from the overflow the iterator
   * reports.
   */
  private static final int BUFFER_SIZE = 1024;

  /**
   * Each argument must contain '='; without it indexOf returns -1 and substring throws
   * StringIndexOutOfBoundsException before the store is opened.
   */
  public static void main(String[] args) throws Exception {
    final Record config = Record.create();
    for (String arg : args) {
      // Splits at the first '=', so the value may itself contain '=': "path=/tmp/a=b" gives key
      // "path" and value "/tmp/a=b".
      final String key = arg.substring(0, arg.indexOf('='));
      final String value = arg.substring(key.length() + 1);
      // Whole numbers such as "writeBufferSize=1048576" become long slots, "true" and "false"
      // become booleans, and anything else stays a string; a number too large for a long makes
      // parseLong throw NumberFormatException.
      if (value.matches("-?[0-9]+")) {
        config.slot(key, Long.parseLong(value));
      } else if (value.equals("true") || value.equals("false")) {
        config.slot(key, Boolean.parseBoolean(value));
      } else {
        config.slot(key, value);
      }
    }
    // Takes the first service-loaded factory named "RocksDB"; orElseThrow raises
    // NoSuchElementException when no such provider is on the class path.
    final KvStoreFactory factory = ServiceLoader.load(KvStoreFactory.class).stream()
        .map(ServiceLoader.Provider::get).filter(f -> f.getName().equals("RocksDB"))
        .findFirst().orElseThrow();
    // Two-thread stage handed to the store; the finally runs only after try-with-resources has
    // closed the store, so the stage is still running while the store closes.
    final ExecutorStage stage = new ExecutorStage(2);
    try (KvStoreApi store = factory.openKvStore("example", config, stage)) {
      final long entries = store.laneId("/example", "entries");
      final long runs = store.laneId("/example", "runs");
      // A null result means the lane was never written, so the first run counts 1; a stored "3"
      // makes this run count 4.
      final ByteBuffer previous = store.getValue(runs, null);
      final long count = (previous == null ? 0L : Long.parseLong(text(previous))) + 1L;
      // Every put and remove from standard input, plus the new run count, is staged in this one
      // batch and committed once after input ends.
      try (Batch batch = store.createBatch()) {
        final BufferedReader in =
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
          // Trims, then splits at the first run of whitespace into at most two parts, so "k  a b"
          // puts key "k" with value "a b"; a blank line gives one empty part and is skipped.
          final String[] parts = line.trim().split("\\s+", 2);
          if (parts.length == 2) {
            batch.putMapEntry(entries, bytes(parts[0]), bytes(parts[1]));
          } else if (!parts[0].isEmpty()) {
            batch.removeMapEntry(entries, bytes(parts[0]));
          }
        }
        // Stored as decimal text so the next run can read it back through text and Long.parseLong.
        batch.putValue(runs, bytes(Long.toString(count)));
        batch.commit();
      }
      System.out.printf("lane ids: entries=%d runs=%d%nruns: %d%n", entries, runs, count);
      try (MapIterator it = store.getMap(entries)) {
        KeyValueBuffers buffers = new KeyValueBuffers(
            ByteBuffer.allocateDirect(BUFFER_SIZE), ByteBuffer.allocateDirect(BUFFER_SIZE));
        for (; it.hasCurrent(); it.advance()) {
          final IterationStatus status = it.current(buffers);
          // A non-zero overflow is the size that part needs; both new buffers take the larger
          // size, so overflows of 12 and 2000 give two 2000-byte buffers, and the same entry is
          // read again into them. The larger buffers are kept for the entries that follow.
          final int needed = Math.max(status.getKeyOverflow(), status.getValueOverflow());
          if (needed > 0) {
            buffers = new KeyValueBuffers(
                ByteBuffer.allocateDirect(needed), ByteBuffer.allocateDirect(needed));
            it.current(buffers);
          }
          System.out.printf("%s = %s%n",
              text(buffers.getKeyBuffer()), text(buffers.getValueBuffer()));
        }
      }
    } finally {
      stage.shutdown();
    }
  }

  /**
   * Writes the string's UTF-8 bytes at the buffer's position, or writes nothing and answers
   * Overflow when fewer bytes remain than that.
   */
  private static ValueConsumer bytes(String string) {
    final byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
    return buffer -> {
      if (buffer.remaining() < bytes.length) {
        return IoResult.Overflow;
      }
      buffer.put(bytes);
      return IoResult.Success;
    };
  }

  /**
   * Reads from position to limit and advances the position, so the same buffer yields its text
   * only once.
   */
  private static String text(ByteBuffer buffer) {
    final byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

}
