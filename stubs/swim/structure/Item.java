// Stand-in for the host's data model library (not served by any registry here).
package swim.structure;

public abstract class Item {

  public abstract Value toValue();

}
