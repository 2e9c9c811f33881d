/*
 * The URL stream handler for ldap://host[:port]/<dn>?<attribute> URLs, which the JDK lacks. The
 * CRL retriever and the AIA retrievers fall back on it when new URL(uri) rejects an ldap URI. A
 * connection reads the first value of the first requested attribute of the entry (for instance
 * certificateRevocationList;binary or cACertificate;binary) through JNDI, as LDAPCertStore does,
 * and serves its bytes as the input stream. Its class name also lets it be registered JVM-wide
 * with java.protocol.handler.pkgs=iaik.pki.
 */
package iaik.pki.ldap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * URL stream handler for the protocol "ldap".
 */
public class Handler extends URLStreamHandler {

  /** The default LDAP port. */
  public static final int DEFAULT_PORT = 389;

  /**
   * Creates a new handler.
   */
  public Handler() {
  }

  /**
   * Returns a connection that reads the requested attribute of the entry named by the URL.
   *
   * @param url an ldap URL: ldap://host[:port]/dn?attribute
   * @return the connection; it connects on first use
   * @throws IOException if the URL cannot be served
   */
  protected URLConnection openConnection(URL url) throws IOException {
    return new LDAPConnection(url);
  }

  /**
   * Returns the default LDAP port.
   *
   * @return 389
   */
  protected int getDefaultPort() {
    return DEFAULT_PORT;
  }

  // ---------------------------------------------------------------------------

  /**
   * A connection that reads one attribute value of one LDAP entry through JNDI.
   */
  protected static class LDAPConnection extends URLConnection {

    /** The value read on connect. */
    protected byte[] data_;

    /**
     * Constructor.
     *
     * @param url the ldap URL
     */
    protected LDAPConnection(URL url) {
      super(url);
    }

    /**
     * Reads the first value of the requested attribute of the entry.
     *
     * @throws IOException if the entry or attribute cannot be read
     */
    public synchronized void connect() throws IOException {
      if (connected) {
        return;
      }
      String query = url.getQuery();
      if (query == null || query.length() == 0) {
        throw new IOException("No attribute in ldap URL " + url);
      }
      int end = query.indexOf('?');
      String attribute = (end < 0) ? query : query.substring(0, end);
      end = attribute.indexOf(',');
      attribute = decode((end < 0) ? attribute : attribute.substring(0, end));
      String path = url.getPath();
      String dn = decode(path.startsWith("/") ? path.substring(1) : path);
      int port = (url.getPort() < 0) ? DEFAULT_PORT : url.getPort();

      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, "ldap://" + url.getHost() + ":" + port);
      env.put("java.naming.ldap.attributes.binary", attribute);
      if (getConnectTimeout() > 0) {
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(getConnectTimeout()));
      }
      if (getReadTimeout() > 0) {
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getReadTimeout()));
      }
      try {
        DirContext ctx = new InitialDirContext(env);
        try {
          Attribute attr = ctx.getAttributes(dn, new String[] { attribute }).get(attribute);
          Object value = (attr == null) ? null : attr.get();
          if (value == null) {
            throw new IOException("No attribute " + attribute + " in entry " + dn + " at " + url);
          }
          data_ = (value instanceof byte[]) ? (byte[]) value : value.toString().getBytes("UTF-8");
        } finally {
          ctx.close();
        }
      } catch (NamingException e) {
        throw new IOException("Cannot read " + url + ": " + e, e);
      }
      connected = true;
    }

    /**
     * Returns the value of the attribute as a stream.
     *
     * @return the stream
     * @throws IOException if the entry or attribute cannot be read
     */
    public InputStream getInputStream() throws IOException {
      connect();
      return new ByteArrayInputStream(data_);
    }

    /**
     * Decodes %XX escapes of a URL part; a '+' stays a '+'.
     */
    private static String decode(String s) throws IOException {
      return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }
  }
}
