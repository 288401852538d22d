/*
 * Holds the RocksDB read, write and flush options and the four column family handles that the
 * store shares, and releases every one of them in close.
 */
package nstream.persist.store.rocksdb.inner;

import nstream.persist.api.StoreResource;

import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.FlushOptions;
import org.rocksdb.ReadOptions;
import org.rocksdb.WriteOptions;

class RocksResources implements StoreResource {

  final ReadOptions readOpts;

  final WriteOptions writeOpts;

  final FlushOptions flushOpts;

  final ColumnFamilyHandle defaultHandle;

  final ColumnFamilyHandle lanesHandle;

  final ColumnFamilyHandle valuesHandle;

  final ColumnFamilyHandle mapHandle;

  RocksResources(final ColumnFamilyHandle defaultHandle,
                 final ColumnFamilyHandle lanesHandle,
                 final ColumnFamilyHandle valuesHandle,
                 final ColumnFamilyHandle mapHandle) {
    this.readOpts = createReadOpts();
    this.writeOpts = new WriteOptions();
    this.defaultHandle = defaultHandle;
    this.lanesHandle = lanesHandle;
    this.valuesHandle = valuesHandle;
    this.mapHandle = mapHandle;
    this.flushOpts = new FlushOptions();
    // RocksCheckpoint flushes with these options, so its flush call waits for the flush to finish,
    // with write stalls disallowed.
    flushOpts.setAllowWriteStall(false);
    flushOpts.setWaitForFlush(true);
  }

  private static ReadOptions createReadOpts() {
    final ReadOptions opts = new ReadOptions();
    // Iterators stop once keys no longer share the seek key's prefix, which for the map column
    // family is the fixed-length lane ID and tag prefix configured in Keyspace.
    opts.setPrefixSameAsStart(true);
    return opts;
  }

  @Override
  public void close() {
    this.readOpts.close();
    this.writeOpts.close();
    this.flushOpts.close();
    this.defaultHandle.close();
    this.lanesHandle.close();
    this.valuesHandle.close();
    this.mapHandle.close();
  }

}
