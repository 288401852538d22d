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

  static final class Num extends Value {

    private final long value;

    Num(long value) {
      this.value = value;
    }

    @Override
    public long longValue(long orElse) {
      return value;
    }

    @Override
    public int intValue(int orElse) {
      return (int) value;
    }

    @Override
    public String stringValue(String orElse) {
      return Long.toString(value);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Num && ((Num) o).value == value;
    }

    @Override
    public int hashCode() {
      return Long.hashCode(value);
    }

    @Override
    public String toString() {
      return Long.toString(value);
    }

  }

  static final class Bool extends Value {

    private final boolean value;

    Bool(boolean value) {
      this.value = value;
    }

    @Override
    public boolean booleanValue(boolean orElse) {
      return value;
    }

    @Override
    public String stringValue(String orElse) {
      return Boolean.toString(value);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Bool && ((Bool) o).value == value;
    }

    @Override
    public int hashCode() {
      return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
      return Boolean.toString(value);
    }

  }

  static final class Text extends Value {

    private final String value;

    Text(String value) {
      this.value = value;
    }

    @Override
    public String stringValue(String orElse) {
      return value;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Text && ((Text) o).value.equals(value);
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }

    @Override
    public String toString() {
      return '"' + value + '"';
    }

  }

}
