// Stand-in for the host platform's persistence API (not served by any registry here).
package nstream.persist.api.kv;

import java.nio.ByteBuffer;

/**
 * Writes its bytes at the buffer's position, or answers Overflow when they do not fit.
 */
@FunctionalInterface
public interface ValueConsumer {

  IoResult consume(ByteBuffer buffer);

}
