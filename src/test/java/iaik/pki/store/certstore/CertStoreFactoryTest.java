/*
 * One test per cert store type of CertStoreFactory, built as PKIFactory.configure builds them:
 * store a certificate, find it by the subject name its child names as issuer (as path
 * construction does), remove it. Also the e-mail DB store, which has no type, built directly.
 */
package iaik.pki.store.certstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.asn1.structures.Name;
import iaik.pki.Configurator;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.TestPKI;
import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.directory.DirectoryNameFormatter;
import iaik.pki.store.certstore.email.db.MySQLDBCertStore;
import iaik.pki.store.certstore.indexeddirectory.IndexedDirectoryCertStoreParameters;
import iaik.pki.store.certstore.ldap.DefaultLDAPCertStoreParameters;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * Tests the cert store jobs.
 */
public class CertStoreFactoryTest {

  /** MariaDB through a plain MySQL URL, for the MySQL classes. */
  static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/test?user=root";

  /** PostgreSQL. */
  static final String PG = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";

  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  /** A unique store id. */
  static String id(String prefix) {
    return prefix + "-" + System.nanoTime();
  }

  /** A certificate with a unique subject of three RDNs. */
  static X509Certificate cert(String cn) {
    return TestPKI.cert("CN=" + cn + " " + System.nanoTime() + ",O=Test,C=AT").build();
  }

  /** The name under which a child of cert names cert as issuer. */
  static Name issuerNameOfChild(X509Certificate cert) throws Exception {
    return (Name) new X509Certificate(cert.getEncoded()).getSubjectDN();
  }

  /** Searches a store with the selector CertSelectorFactory makes for the store's type. */
  static X509Certificate[] find(CertStore cs, Name subject) throws Exception {
    return cs.getCertificates(
        CertSelectorFactory.createCertSelector(subject, cs.getParameters().getType()), null);
  }

  /** Stores, finds and removes one certificate. */
  static void roundTrip(CertStore cs) throws Exception {
    X509Certificate c = cert(cs.getParameters().getType());
    Name subject = issuerNameOfChild(c);
    cs.storeCertificate(c, null);
    cs.storeCertificate(c, null);
    assertArrayEquals(new X509Certificate[] { c }, find(cs, subject));
    cs.removeCertificate(new X509Certificate[] { c }, null);
    assertEquals(0, find(cs, subject).length);
  }

  // ---------------------------------------------------------------------------

  @Test
  public void memory() throws Exception {
    roundTrip(CertStoreFactory.getInstance(
        new GenericCertStoreParameters(id("mem"), false, CertStoreTypes.MEMORY), null));
  }

  @Test
  public void directoryWithToBeAddedAndToBeRemoved() throws Exception {
    File root = tmp_.newFolder();
    X509Certificate dropped = cert("dropped");
    TestPKI.write(new File(root, "toBeAdded/a.der"), dropped.getEncoded());
    new File(root, "toBeRemoved").mkdirs();

    CertStore cs = CertStoreFactory.getInstance(
        new DefaultDirectoryCertStoreParameters(id("dir"), root.getPath(), false, false), null);
    assertArrayEquals(new X509Certificate[] { dropped }, find(cs, issuerNameOfChild(dropped)));
    assertEquals(0, new File(root, "toBeAdded").list().length);

    TestPKI.write(new File(root, "toBeRemoved/a.der"), dropped.getEncoded());
    assertEquals(0, find(cs, issuerNameOfChild(dropped)).length);
    assertEquals(0, new File(root, "toBeRemoved").list().length);
    roundTrip(cs);
  }

  /** The directory store's subject directory names: the hex SHA-1 of the encoded name. */
  @Test
  public void directoryNamesWithoutCacheFromTwoThreads() throws Exception {
    // the formatter loaded afresh with a cache size of 0, so that it hashes every name
    String[] path = System.getProperty("surefire.test.class.path",
        System.getProperty("java.class.path")).split(File.pathSeparator);
    URL[] urls = new URL[path.length];
    for (int i = 0; i < path.length; i++) {
      urls[i] = new File(path[i]).toURI().toURL();
    }
    URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
    Class.forName(Configurator.class.getName(), true, loader).getMethod("setPKIProperty",
        String.class, String.class).invoke(null, DirectoryNameFormatter.CACHE_KEY, "0");
    Class formatter = Class.forName(DirectoryNameFormatter.class.getName(), true, loader);
    final Object instance = formatter.getMethod("getInstance").invoke(null);
    final Constructor name =
        Class.forName(Name.class.getName(), true, loader).getConstructor(byte[].class);
    final Method dirName = formatter.getMethod("getDirectoryName", name.getDeclaringClass());
    final List wrong = Collections.synchronizedList(new ArrayList());
    Runnable names = new Runnable() {
      public void run() {
        for (int i = 0; i < 1000 && wrong.isEmpty(); i++) {
          try {
            byte[] der = new X500Principal("CN=" + Thread.currentThread().getName() + " " + i)
                .getEncoded();
            String hash = Util.toString(MessageDigest.getInstance("SHA-1").digest(der), "");
            if (!hash.equals(dirName.invoke(instance, name.newInstance(der)))) {
              wrong.add(hash);
            }
          } catch (Exception e) {
            wrong.add(String.valueOf(e.getCause()));
          }
        }
      }
    };
    Thread other = new Thread(names);
    other.start();
    names.run();
    other.join();
    loader.close();
    assertEquals(Collections.EMPTY_LIST, wrong);
  }

  @Test
  public void indexedDirectory() throws Exception {
    String root = new File(tmp_.getRoot(), "idx").getPath();
    CertStore cs = CertStoreFactory.getInstance(
        new IndexedDirectoryCertStoreParameters(id("idx"), root, true, false), null);
    roundTrip(cs);
    // a store opened later on the same directory indexes what the first one wrote
    X509Certificate c = cert("kept");
    cs.storeCertificate(c, null);
    CertStore reopened = CertStoreFactory.getInstance(
        new IndexedDirectoryCertStoreParameters(id("idx"), root, false, true), null);
    assertArrayEquals(new X509Certificate[] { c }, find(reopened, issuerNameOfChild(c)));
  }

  @Test
  public void ldapReadOnly() throws Exception {
    InMemoryDirectoryServer server = TestPKI.ldap("dc=test");
    try {
      X509Certificate c = TestPKI.cert("CN=LDAP User,O=Test,C=AT").build();
      TestPKI.ldapAdd(server, "cn=LDAP User,o=Test,c=AT,dc=test", "userCertificate;binary",
          c.getEncoded());
      CertStore cs = CertStoreFactory.getInstance(new DefaultLDAPCertStoreParameters(id("ldap"),
          "127.0.0.1", server.getListenPort(), "dc=test", true), null);
      assertArrayEquals(new X509Certificate[] { c }, find(cs, issuerNameOfChild(c)));
      // a wildcard subject is found as it is, not as a pattern that also finds www
      X509Certificate wild = TestPKI.cert("CN=*.test.example,O=Test,C=AT").build();
      TestPKI.ldapAdd(server, "cn=*.test.example,o=Test,c=AT,dc=test", "userCertificate;binary",
          wild.getEncoded());
      TestPKI.ldapAdd(server, "cn=www.test.example,o=Test,c=AT,dc=test", "userCertificate;binary",
          TestPKI.cert("CN=www.test.example,O=Test,C=AT").build().getEncoded());
      assertArrayEquals(new X509Certificate[] { wild }, find(cs, issuerNameOfChild(wild)));
    } finally {
      server.shutDown(true);
    }
  }

  @Test
  public void dbMySQLClassOnMariaDB() throws Exception {
    CertStore cs = CertStoreFactory.getInstance(
        new DefaultDataBaseParameters(id("mysql"), MYSQL, false), null);
    assertEquals("MySQLDBCertStore", cs.getClass().getSimpleName());
    roundTrip(cs);
  }

  @Test
  public void dbPostgreSQLClassFromUrlParts() throws Exception {
    CertStore cs = CertStoreFactory.getInstance(new DefaultDataBaseParameters(id("pg"),
        "postgresql", "127.0.0.1", 5432, "test", "postgres", "", false), null);
    assertEquals("PostgreSQLDBCertStore", cs.getClass().getSimpleName());
    roundTrip(cs);
  }

  @Test
  public void db2OnPostgreSQL() throws Exception {
    DefaultDataBaseParameters params = new DefaultDataBaseParameters(id("db2"), PG, false);
    params.setType(CertStoreTypes.DB2);
    roundTrip(CertStoreFactory.getInstance(params, null));
  }

  @Test
  public void emailDBStoreBuiltDirectly() throws Exception {
    roundTrip(new MySQLDBCertStore(new DefaultDataBaseParameters(id("email"), MYSQL, false), null));
  }

  @Test
  public void emailDBStoreWithoutUsableDatabase() throws Exception {
    // no server on the port; a server reached without a database, so the tables can't be created
    String[] urls = { "jdbc:mysql://127.0.0.1:1/test?user=root", "jdbc:mysql://127.0.0.1:3306/?user=root" };
    for (int i = 0; i < urls.length; i++) {
      CertStore cs = new MySQLDBCertStore(new DefaultDataBaseParameters(id("email"), urls[i], false), null);
      for (int j = 0; j < 2; j++) {
        try {
          cs.removeCertificate(new X509Certificate[] { cert("email") }, null);
          fail("removed from " + urls[i]);
        } catch (CertStoreException e) {
          // refused, again on the second call
        }
      }
    }
  }

  @Test
  public void emailDBStoreFailedStoreLeavesNoRow() throws Exception {
    CertStore cs = new MySQLDBCertStore(new DefaultDataBaseParameters(id("email"), MYSQL, false), null);
    // too large for the BLOB column: the certificate insert fails after the subject's row is in
    X509Certificate big = TestPKI.cert("CN=big " + System.nanoTime() + ",O=Test,C=AT")
        .extension(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"), false, new DEROctetString(new byte[70000]))
        .build();
    for (int i = 0; i < 2; i++) {
      try {
        cs.storeCertificate(big, null);
        fail("stored");
      } catch (CertStoreException e) {
        // the second try fails the same way instead of finding the first try's row
      }
    }
  }
}
