// Stand-in for the host's data model library (not served by any registry here).
package swim.structure;

/**
 * Converts between a type and the data model.
 */
public abstract class Form<T> {

  public abstract Class<?> type();

  public abstract Item mold(T object);

  /**
   * Returns null when <code>item</code> does not fit the form.
   */
  public abstract T cast(Item item);

}
