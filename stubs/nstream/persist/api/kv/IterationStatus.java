// Stand-in for the host platform's persistence API (not served by any registry here).
package nstream.persist.api.kv;

/**
 * Which buffers were too small for the current entry, and the size each would need; 0 when it fit.
 */
public final class IterationStatus {

  private int keyOverflow;
  private int valueOverflow;

  public void reset() {
    keyOverflow = 0;
    valueOverflow = 0;
  }

  public void setKeyOverflow(int required) {
    keyOverflow = required;
  }

  public void setValueOverflow(int required) {
    valueOverflow = required;
  }

  public int getKeyOverflow() {
    return keyOverflow;
  }

  public int getValueOverflow() {
    return valueOverflow;
  }

}
