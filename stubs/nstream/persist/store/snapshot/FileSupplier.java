// Stand-in for the host platform's snapshot API (not served by any registry here).
package nstream.persist.store.snapshot;

import java.io.IOException;
import java.io.InputStream;

public interface FileSupplier {

  InputStream provide() throws IOException;

  long size();

}
