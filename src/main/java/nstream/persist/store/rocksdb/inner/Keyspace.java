package nstream.persist.store.rocksdb.inner;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.CompactionPriority;
import org.rocksdb.UInt64AddOperator;

/**
 * Enumeration of the different column families/keyspaces used by the store implementation. This is
 * used for the creation of the associated column family descriptors.
 */
enum Keyspace {
  /**
   * Lane identifiers, using a 64-bit add merge operator.
   */
  Lane(laneIdDescriptor()),
  /**
   * Values of value lanes, keyed by the lane ID.
   */
  Value(valueDescriptor()),
  /**
   * Entries of map lanes, keyed by the lane ID, a tag byte and then the marshalled key of the
   * entry.
   */
  Map(mapDescriptor());

  private final Function<ColumnFamilyOptions, ColumnFamilyDescriptor> descriptor;

  Keyspace(Function<ColumnFamilyOptions, ColumnFamilyDescriptor> descriptor) {
    this.descriptor = descriptor;
  }

  /**
   * Lane counter family. Values are merged by adding them as unsigned 64-bit integers rather than
   * being overwritten.
   */
  private static Function<ColumnFamilyOptions, ColumnFamilyDescriptor> laneIdDescriptor() {
    return options -> {
      options.setMergeOperator(new UInt64AddOperator());
      // Column family names are stored in the database, so an existing store must be opened with
      // the same names.
      return new ColumnFamilyDescriptor(
          "lane".getBytes(StandardCharsets.UTF_8), options);
    };
  }

  private static Function<ColumnFamilyOptions, ColumnFamilyDescriptor> valueDescriptor() {
    return options ->
        new ColumnFamilyDescriptor(
            "value".getBytes(StandardCharsets.UTF_8), options);
  }

  private static Function<ColumnFamilyOptions, ColumnFamilyDescriptor> mapDescriptor() {
    return options -> {
      // Nine bytes is the lane ID plus the tag written by Keys, so every entry of one lane shares
      // a prefix. This length must change together with Keys and the iterator's offset.
      options.useFixedLengthPrefixExtractor(StoreConstants.MAP_PREFIX_SIZE);
      return new ColumnFamilyDescriptor(
          "map".getBytes(StandardCharsets.UTF_8), options);
    };
  }

  /**
   * Creates the configuration for a column family based on <code>opts</code>.
   *
   * @param opts the store options, which will be used to configure various column family settings
   * where relevant.
   * @return a configured {@link ColumnFamilyDescriptor} instance
   */
  public ColumnFamilyDescriptor descriptor(final Options opts) {
    // A fresh options object is made per call, so each family's descriptor function can modify it
    // without affecting the others.
    final ColumnFamilyOptions cfOptions = new ColumnFamilyOptions();
    cfOptions.setLevelCompactionDynamicLevelBytes(true);
    cfOptions.setCompactionPriority(CompactionPriority.ByCompensatedSize);
    // Left at the RocksDB default when unset.
    opts.getWriteBufferSize().ifPresent(cfOptions::setWriteBufferSize);
    return this.descriptor.apply(cfOptions);
  }
}
