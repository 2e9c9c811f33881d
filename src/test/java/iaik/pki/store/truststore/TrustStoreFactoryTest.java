/*
 * One test per trust store job, through TrustStoreFactory as SimplePKI calls it: add, is
 * trusted, list, remove for the memory, directory and db2 stores, and a memory store dumped to a
 * directory that a directory trust store reads back.
 */
package iaik.pki.store.truststore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pki.TestPKI;
import iaik.pki.store.db2.DB2StoreFactory;
import iaik.pki.store.truststore.memorytruststore.MemoryTrustStore;
import iaik.x509.X509Certificate;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the trust store jobs.
 */
public class TrustStoreFactoryTest {

  /** PostgreSQL. */
  static final String PG = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";

  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  /** A unique id that a db2 trust store can parse as its integer profile id. */
  static String id() {
    return String.valueOf(System.nanoTime() & 0x7fffffff);
  }

  /** A new trust anchor. */
  static X509Certificate anchor() {
    return TestPKI.cert("CN=Anchor " + System.nanoTime() + ",O=Test,C=AT").ca(1).build();
  }

  /** Adds, checks, lists and removes one anchor. */
  static void addCheckListRemove(TrustStore ts, X509Certificate a) throws Exception {
    assertFalse(ts.isCertificateTrusted(a, null));
    assertTrue(ts.addCertificate(a, null));
    assertTrue(ts.isCertificateTrusted(a, null));
    assertEquals(Collections.singleton(a), ts.getTrustedCertificates(null));
    assertTrue(ts.removeCertificate(a, null));
    assertFalse(ts.isCertificateTrusted(a, null));
    assertEquals(0, ts.getTrustedCertificates(null).size());
  }

  // ---------------------------------------------------------------------------

  @Test
  public void memory() throws Exception {
    addCheckListRemove(
        TrustStoreFactory.getInstance(new DefaultTrustStoreProfile(id(), "memory", null), null),
        anchor());
  }

  @Test
  public void directory() throws Exception {
    addCheckListRemove(TrustStoreFactory.getInstance(
        new DefaultTrustStoreProfile(id(), "directory", tmp_.newFolder().toURI().toString()),
        null), anchor());
  }

  @Test
  public void db2OnPostgreSQL() throws Exception {
    TrustStore ts =
        TrustStoreFactory.getInstance(new DefaultTrustStoreProfile(id(), "db2", PG), null);
    X509Certificate a = anchor();
    try {
      addCheckListRemove(ts, a);
    } finally {
      DB2StoreFactory.getInstance(PG, null).removeCertificate(a, null);
    }
  }

  @Test
  public void memoryDumpReadByDirectoryStore() throws Exception {
    MemoryTrustStore memory = (MemoryTrustStore) TrustStoreFactory.getInstance(
        new DefaultTrustStoreProfile(id(), "memory", null), null);
    X509Certificate a = anchor();
    memory.addCertificate(a, null);
    String dir = tmp_.getRoot().getPath() + "/dump";
    memory.dumpMemoryTrustStore(dir, null);
    TrustStore read =
        TrustStoreFactory.getInstance(new DefaultTrustStoreProfile(id(), "directory", dir), null);
    assertTrue(read.isCertificateTrusted(a, null));
    assertEquals(Collections.singleton(a), read.getTrustedCertificates(null));
  }
}
