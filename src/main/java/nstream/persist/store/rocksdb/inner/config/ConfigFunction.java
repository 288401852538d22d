/*
 * Function from one config variant to a result; it may throw PersistenceException.
 */
package nstream.persist.store.rocksdb.inner.config;

import nstream.persist.api.PersistenceException;

@FunctionalInterface
public interface ConfigFunction<S, T> {
  T apply(S input) throws PersistenceException;
}
