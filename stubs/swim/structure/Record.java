// Stand-in for the host's data model library (not served by any registry here).
package swim.structure;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Slots in the order they were added; a later slot replaces an earlier one of the same key.
 */
public final class Record extends Value {

  private final Map<String, Value> slots = new LinkedHashMap<>();

  public static Record create() {
    return new Record();
  }

  public static Record empty() {
    return new Record();
  }

  public Record slot(String key, Value value) {
    slots.put(key, value);
    return this;
  }

  public Record slot(String key, String value) {
    return slot(key, new Scalar(value));
  }

  public Record slot(String key, long value) {
    return slot(key, new Scalar(value));
  }

  public Record slot(String key, boolean value) {
    return slot(key, new Scalar(value));
  }

  public Record commit() {
    return this;
  }

  @Override
  public Value get(String key) {
    return slots.getOrDefault(key, absent());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Record && ((Record) o).slots.equals(slots);
  }

  @Override
  public int hashCode() {
    return slots.hashCode();
  }

  @Override
  public String toString() {
    return slots.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue())
        .collect(Collectors.joining(",", "{", "}"));
  }

}
