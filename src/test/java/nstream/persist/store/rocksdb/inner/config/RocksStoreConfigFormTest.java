/*
 * Tests RocksStoreConfig.FORM, which turns Record configurations into local or snapshot
 * configurations and back. A configuration molded into a Record must cast back equal, records
 * missing required fields or holding a non-positive interval must cast to null, and sizes of zero
 * or less must read as unset.
 */
package nstream.persist.store.rocksdb.inner.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

import swim.structure.Record;
import swim.structure.Value;
import swim.uri.Uri;

class RocksStoreConfigFormTest {

  /**
   * Minimal valid snapshot record; each null case below removes or spoils one field of it.
   */
  private static Record snapshotRecord() {
    return Record.create().slot("enableSnapshots", true).slot("path", "/store")
        .slot("remoteSnapshotsRoot", "file:/remote").slot("snapshotInterval", 100L);
  }

  @Test
  void moldThenCastGivesAnEqualConfig() {
    final LocalRocksStoreConfig local = new LocalRocksStoreConfig("/store");
    local.getParams().setWriteBufferSize(1024L);
    local.getParams().setSmallDb(true);
    // Local configuration with two tuning values set must survive mold and cast unchanged.
    assertEquals(local, RocksStoreConfig.FORM.cast(RocksStoreConfig.FORM.mold(local)));

    // The nested Record of remote settings must survive the round trip along with the other
    // fields.
    final SnapshotRocksStoreConfig snapshot = new SnapshotRocksStoreConfig(
        Uri.parse("file:/remote"), "/store", 100L, Record.create().slot("bucket", "b"));
    snapshot.getParams().setMaxWalSize(4096L);
    // Zero is a value, not unset.
    snapshot.setInitialRetryDelay(0L);
    snapshot.setMaxRetries(0);
    snapshot.setKeepHistory(0);
    assertEquals(snapshot, RocksStoreConfig.FORM.cast(RocksStoreConfig.FORM.mold(snapshot)));
  }

  @Test
  void incompleteRecordsCastToNull() {
    assertNull(RocksStoreConfig.FORM.cast(Record.create().slot("smallDb", true)));
    assertNull(RocksStoreConfig.FORM.cast(snapshotRecord().slot("path", Value.absent())));
    assertNull(RocksStoreConfig.FORM.cast(
        snapshotRecord().slot("remoteSnapshotsRoot", Value.absent())));
    // The interval must be positive: both -1 and 0 make the whole record cast to null, unlike the
    // sizes below.
    assertNull(RocksStoreConfig.FORM.cast(snapshotRecord().slot("snapshotInterval", -1L)));
    assertNull(RocksStoreConfig.FORM.cast(snapshotRecord().slot("snapshotInterval", 0L)));
  }

  @Test
  void nonPositiveSizesReadAsUnset() {
    // A writeBufferSize of 0 and a maxWalSize of -5 still cast, but both read back as an empty
    // OptionalLong.
    final RocksStoreConfig config = RocksStoreConfig.FORM.cast(
        snapshotRecord().slot("writeBufferSize", 0L).slot("maxWalSize", -5L));
    assertEquals(OptionalLong.empty(), config.getParams().getWriteBufferSize());
    assertEquals(OptionalLong.empty(), config.getParams().getMaxWalSize());
  }

}
