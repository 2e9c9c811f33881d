/*
 * The URL stream handler for ldap://host[:port]/<dn>?<attribute> URLs, which the JDK lacks. The
 * CRL retriever and the AIA retrievers fall back on it when new URL(uri) rejects an ldap URI. A
 * connection reads the first value of the first requested attribute of the entry (for instance
 * certificateRevocationList;binary or cACertificate;binary) through JNDI, as LDAPCertStore does,
 * and serves its bytes as the input stream. Its class name also lets it be registered JVM-wide
 * with java.protocol.handler.pkgs=iaik.pki.
 */
package iaik.pki.ldap;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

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
    // TODO(issue 4, revocation): a URLConnection whose connect() uses JNDI
    // (com.sun.jndi.ldap.LdapCtxFactory, PROVIDER_URL ldap://host:port, connect/read timeouts
    // from the URLConnection) to read getAttributes(URL-decoded dn, {attribute}) and whose
    // getInputStream() returns the first value as bytes; missing entry/attribute -> IOException.
    throw new UnsupportedOperationException("not yet implemented");
  }

  /**
   * Returns the default LDAP port.
   *
   * @return 389
   */
  protected int getDefaultPort() {
    return DEFAULT_PORT;
  }
}
