// Stand-in for the host's URI library (not served by any registry here).
package swim.uri;

import java.net.URI;

public final class Uri {

  private final URI uri;

  private Uri(URI uri) {
    this.uri = uri;
  }

  /**
   * @throws IllegalArgumentException if <code>string</code> is not a valid URI.
   */
  public static Uri parse(String string) {
    return new Uri(URI.create(string));
  }

  /**
   * The scheme, or null for a relative URI.
   */
  public String scheme() {
    return uri.getScheme();
  }

  public String path() {
    return uri.getPath();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Uri && uri.equals(((Uri) o).uri);
  }

  @Override
  public int hashCode() {
    return uri.hashCode();
  }

  @Override
  public String toString() {
    return uri.toString();
  }

}
