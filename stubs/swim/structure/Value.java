// Stand-in for the host's data model library (not served by any registry here).
package swim.structure;

/**
 * A value of the data model. Typed getters give their default when the value is not of that type;
 * a missing slot reads as the absent value.
 */
public abstract class Value extends Item {

  private static final Value ABSENT = new Value() {
    @Override
    public String toString() {
      return "absent";
    }
  };

  public static Value absent() {
    return ABSENT;
  }

  @Override
  public Value toValue() {
    return this;
  }

  public Value get(String key) {
    return ABSENT;
  }

  public long longValue(long orElse) {
    return orElse;
  }

  public int intValue(int orElse) {
    return orElse;
  }

  public boolean booleanValue(boolean orElse) {
    return orElse;
  }

  public String stringValue(String orElse) {
    return orElse;
  }

  /**
   * A number (a Long), a boolean or a text.
   */
  static final class Scalar extends Value {

    private final Object value;

    Scalar(Object value) {
      this.value = value;
    }

    @Override
    public long longValue(long orElse) {
      return value instanceof Long ? (Long) value : orElse;
    }

    @Override
    public int intValue(int orElse) {
      return value instanceof Long ? ((Long) value).intValue() : orElse;
    }

    @Override
    public boolean booleanValue(boolean orElse) {
      return value instanceof Boolean ? (Boolean) value : orElse;
    }

    @Override
    public String stringValue(String orElse) {
      return value.toString();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Scalar && ((Scalar) o).value.equals(value);
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }

    @Override
    public String toString() {
      return value instanceof String ? "\"" + value + "\"" : value.toString();
    }

  }

}
