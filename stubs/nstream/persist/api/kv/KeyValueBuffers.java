// Stand-in for the host platform's persistence API (not served by any registry here).
package nstream.persist.api.kv;

import java.nio.ByteBuffer;

/**
 * The caller's buffers for one map entry.
 */
public final class KeyValueBuffers {

  private final ByteBuffer keyBuffer;
  private final ByteBuffer valueBuffer;

  public KeyValueBuffers(ByteBuffer keyBuffer, ByteBuffer valueBuffer) {
    this.keyBuffer = keyBuffer;
    this.valueBuffer = valueBuffer;
  }

  public ByteBuffer getKeyBuffer() {
    return keyBuffer;
  }

  public ByteBuffer getValueBuffer() {
    return valueBuffer;
  }

}
