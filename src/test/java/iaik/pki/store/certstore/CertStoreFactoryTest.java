/*
 * One test per cert store type of CertStoreFactory, built as PKIFactory.configure builds them:
 * store a certificate, find it by the subject name its child names as issuer (as path
 * construction does), remove it. Also the e-mail DB store, which has no type, built directly.
 */
package iaik.pki.store.certstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import iaik.asn1.structures.Name;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.TestPKI;
import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.email.db.MySQLDBCertStore;
import iaik.pki.store.certstore.indexeddirectory.IndexedDirectoryCertStoreParameters;
import iaik.pki.store.certstore.ldap.DefaultLDAPCertStoreParameters;
import iaik.x509.X509Certificate;

import java.io.File;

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
}
