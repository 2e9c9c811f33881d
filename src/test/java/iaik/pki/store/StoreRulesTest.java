/*
 * The rules the store jobs rest on: read-only stores refuse writes, a type that does not fit is
 * refused, one store per id, the db2 database shared by cert and trust stores with trust kept per
 * profile, and how the cert info store combines its stores.
 */
package iaik.pki.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.structures.Name;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.TestPKI;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertInfoStoreFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.CertStoreTypes;
import iaik.pki.store.certstore.certselectors.X509CertSelector;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.indexeddirectory.IndexedDirectoryCertStoreParameters;
import iaik.pki.store.db2.DB2StoreFactory;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.memorytruststore.MemoryTrustStoreHandler;
import iaik.x509.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the rules of the stores.
 */
public class StoreRulesTest {

  /**
   * Tests that use this URL connect to a PostgreSQL database on the local port 5432 and need one
   * running there.
   */
  static final String PG = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";

  /**
   * A new folder for each test, deleted afterwards; it serves as the root of the directory stores.
   */
  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  static String id() {
    // The mask keeps the low 31 bits, so the id is a non-negative decimal string; for example,
    // nanoTime 0x180000005 gives "5".
    return String.valueOf(System.nanoTime() & 0x7fffffff);
  }

  static String subject() {
    // The nanoTime part makes subjects differ between calls, so lookups by subject do not hit
    // certificates of other tests.
    return "CN=Rule " + System.nanoTime() + ",O=Test,C=AT";
  }

  static X509Certificate cert() {
    return TestPKI.cert(subject()).build();
  }

  static CertStore store(CertStoreParameters params) throws CertStoreException {
    // oneStorePerId shows that equal parameters yield the same instance from this factory.
    return CertStoreFactory.getInstance(params, null);
  }

  static CertStoreParameters memory() {
    return new GenericCertStoreParameters(id(), false, CertStoreTypes.MEMORY);
  }

  // ---------------------------------------------------------------------------

  @Test
  public void readOnlyStoresRefuseWrites() throws Exception {
    String dir = tmp_.getRoot().getPath();
    // The store is built with the flag true and is expected to refuse writes below.
    DefaultDataBaseParameters db2 = new DefaultDataBaseParameters(id(), PG, true);
    db2.setType(CertStoreTypes.DB2);
    // Both directory stores share the temp folder and are opened with the last flag true, so each
    // must refuse to store.
    CertStore[] readOnly = { store(new DefaultDirectoryCertStoreParameters(id(), dir, false, true)),
        store(new IndexedDirectoryCertStoreParameters(id(), dir, false, true)), store(db2) };
    for (int i = 0; i < readOnly.length; i++) {
      try {
        readOnly[i].storeCertificate(cert(), null);
        // Reached only if no exception was thrown; the message names the type of the store that
        // accepted the write.
        fail(readOnly[i].getParameters().getType());
      } catch (CertStoreException e) {
        // refused
      }
    }
    try {
      store(new GenericCertStoreParameters(id(), true, CertStoreTypes.MEMORY));
      fail("read-only memory store");
    } catch (CertStoreException e) {
      // refused
    }
    try {
      // Every store handed over is read-only, so there is no writeable store to return and an
      // exception is expected.
      CertInfoStoreFactory.getInstance(readOnly).getWriteableCertStore(null);
      fail("no writeable store");
    } catch (CertInfoStoreException e) {
      // refused
    }
  }

  @Test
  public void unfitTypesAreRefused() throws Exception {
    DefaultDirectoryCertStoreParameters retagged =
        new DefaultDirectoryCertStoreParameters(id(), tmp_.getRoot().getPath(), false, false);
    // Parameters built for a plain directory store but tagged as indexed directory; the factory
    // must refuse the mismatch.
    retagged.setType(CertStoreTypes.INDEXED_DIRECTORY);
    CertStoreParameters[] certStores = { retagged,
        new GenericCertStoreParameters(id(), false, "unknown") };
    for (int i = 0; i < certStores.length; i++) {
      try {
        store(certStores[i]);
        fail(certStores[i].getType());
      } catch (CertStoreException e) {
        // refused
      }
    }
    try {
      // "ldap" is not a trust store type the factory builds, so it throws.
      TrustStoreFactory.getInstance(new DefaultTrustStoreProfile(id(), "ldap", null), null);
      fail("unknown trust store type");
    } catch (TrustStoreException e) {
      // refused
    }
    try {
      // The memory handler refuses a profile whose type is directory.
      new MemoryTrustStoreHandler().getTrustStore(
          new DefaultTrustStoreProfile(id(), "directory", tmp_.getRoot().getPath()), null);
      fail("handler of another type");
    } catch (TrustStoreException e) {
      // refused
    }
  }

  @Test
  public void oneStorePerId() throws Exception {
    DefaultTrustStoreProfile profile = new DefaultTrustStoreProfile(id(), "memory", null);
    TrustStore ts = TrustStoreFactory.getInstance(profile, null);
    // A new profile object with the same id yields the cached instance; a new id yields another
    // one.
    assertSame(ts, TrustStoreFactory.getInstance(
        new DefaultTrustStoreProfile(profile.getId(), "memory", null), null));
    assertNotSame(ts, TrustStoreFactory.getInstance(
        new DefaultTrustStoreProfile(id(), "memory", null), null));
    CertStoreParameters params =
        new DefaultDirectoryCertStoreParameters(id(), tmp_.getRoot().getPath(), false, false);
    // Equal parameters give the same cert store.
    assertSame(store(params), store(params));
  }

  @Test
  public void db2SharedByCertAndTrustStoresTrustPerProfile() throws Exception {
    X509Certificate a = cert();
    TrustStore ts1 = TrustStoreFactory.getInstance(new DefaultTrustStoreProfile(id(), "db2", PG),
        null);
    TrustStore ts2 = TrustStoreFactory.getInstance(new DefaultTrustStoreProfile(id(), "db2", PG),
        null);
    DefaultDataBaseParameters params = new DefaultDataBaseParameters(id(), PG, true);
    params.setType(CertStoreTypes.DB2);
    // This store reads the same database the trust stores write to, so it finds the certificate
    // that ts1 adds.
    CertStore cs = store(params);
    try {
      ts1.addCertificate(a, null);
      assertTrue(ts1.isCertificateTrusted(a, null));
      // Trust is kept per profile id: both stores use the same database, yet only ts1 trusts the
      // certificate.
      assertFalse(ts2.isCertificateTrusted(a, null));
      // an e-mail address the db2 store cannot search falls back to the subject; the serial
      // number still narrows
      X509CertSelector sel = new X509CertSelector();
      sel.setSubject((Name) a.getSubjectDN());
      sel.setMailAdress("rule@test.example");
      assertArrayEquals(new X509Certificate[] { a }, cs.getCertificates(sel, null));
      // Serial plus one matches nothing, so the serial still narrows the search.
      sel.setSerialNumber(a.getSerialNumber().add(java.math.BigInteger.ONE));
      assertEquals(0, cs.getCertificates(sel, null).length);
      // the trust store cache forgets a removed certificate
      ts1.removeCertificate(a, null);
      assertFalse(ts1.isCertificateTrusted(a, null));
    } finally {
      // Removes the certificate from the shared database even when an assertion failed.
      DB2StoreFactory.getInstance(PG, null).removeCertificate(a, null);
    }
  }

  @Test
  public void certInfoStoreOrderFailuresAndDuplicates() throws Exception {
    String s = subject();
    X509Certificate a = TestPKI.cert(s).build();
    Name subject = (Name) a.getSubjectDN();
    // Port 1 with dummy credentials makes this store fail; the cert info store must still answer
    // from the two memory stores.
    CertStore failing = store(new DefaultDataBaseParameters(id(), "postgresql", "127.0.0.1", 1,
        "none", "none", "none", true));
    CertStore first = store(memory());
    CertStore second = store(memory());
    first.storeCertificate(a, null);
    second.storeCertificate(a, null);
    // A second certificate with the same subject, kept only in the second store.
    second.storeCertificate(TestPKI.cert(s).build(), null);
    CertInfoStore cis = CertInfoStoreFactory.getInstance(new CertStore[] { failing, first, second });
    // The certificate held in both stores is counted once, and the failing store adds nothing;
    // with the flag true the count is two, that certificate and the other one of the same subject.
    assertEquals(1, cis.getCertInfoBySubjectDN(subject, false, null).length);
    assertEquals(2, cis.getCertInfoBySubjectDN(subject, true, null).length);
  }
}
