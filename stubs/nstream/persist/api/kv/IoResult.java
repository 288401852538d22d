// Stand-in for the host platform's persistence API (not served by any registry here).
package nstream.persist.api.kv;

public enum IoResult {
  Success,
  Overflow
}
