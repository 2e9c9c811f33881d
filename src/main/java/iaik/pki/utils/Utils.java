/*
 * Opens the streams behind the URLs of CRL distribution points and AIA entries.
 */
package iaik.pki.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * General helpers.
 */
public class Utils {

  /**
   * Opens a stream to read the resource of a URL.
   *
   * @param uri the URI as a string; used when <code>url</code> is <code>null</code>
   * @param url the URL, or <code>null</code> if it could not be built from the URI
   * @return the opened stream
   * @throws IOException if the URI is no URL or the resource cannot be read
   */
  public static InputStream openURLStream (String uri, URL url)
      throws IOException {
    // a malformed URI throws MalformedURLException, an IOException
    return (url != null ? url : new URL (uri)).openStream ();
  }
}
