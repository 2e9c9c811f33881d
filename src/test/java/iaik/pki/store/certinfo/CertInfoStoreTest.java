/*
 * The cert info store as PKIFactory.configure builds it over the configured cert stores: one
 * subject found across two stores in their order, and the writeable store handed out.
 */
package iaik.pki.store.certinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import iaik.asn1.structures.Name;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.TestPKI;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreTypes;
import iaik.pki.store.certstore.indexeddirectory.IndexedDirectoryCertStoreParameters;
import iaik.x509.X509Certificate;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the cert info store job.
 */
public class CertInfoStoreTest {

  /**
   * JUnit gives each test a fresh folder and deletes it afterwards, so the directory store's files
   * do not outlive the test.
   */
  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  @Test
  public void subjectAcrossTwoStoresAndWriteableStore() throws Exception {
    // The nanoTime suffix makes the subject unique, so that the expected count of two covers only
    // the certificates built here.
    String subject = "CN=CA " + System.nanoTime() + ",O=Test,C=AT";
    X509Certificate old = TestPKI.cert(subject).ca(0).build();
    // A second, distinct certificate with the same subject as old, standing for a renewed CA
    // certificate.
    X509Certificate renewed = TestPKI.cert(subject).ca(0).build();
    File dir = tmp_.newFolder();
    // old.der is in the folder before the indexed directory store opens on it, while renewed
    // reaches the memory store only afterwards.
    TestPKI.write(new File(dir, "old.der"), old.getEncoded());
    CertStore readOnly = CertStoreFactory.getInstance(new IndexedDirectoryCertStoreParameters(
        "ro-" + System.nanoTime(), dir.getPath(), false, true), null);
    CertStore memory = CertStoreFactory.getInstance(new GenericCertStoreParameters(
        "mem-" + System.nanoTime(), false, CertStoreTypes.MEMORY), null);
    memory.storeCertificate(renewed, null);

    // The array order sets the result order, so readOnly's match comes first as found[0] and
    // memory's as found[1].
    CertInfoStore cis = CertInfoStoreFactory.getInstance(new CertStore[] { readOnly, memory });
    CertInfo[] found = cis.getCertInfoBySubjectDN((Name) renewed.getSubjectDN(), true, null);
    assertEquals(2, found.length);
    assertEquals(old, found[0].getCertificate(null));
    assertEquals(renewed, found[1].getCertificate(null));
    // A repeated lookup yields a new CertInfo object, not the one handed out before.
    assertNotSame(found[0], cis.getCertInfoBySubjectDN((Name) old.getSubjectDN(), true, null)[0]);

    assertSame(memory, cis.getWriteableCertStore(null));
  }
}
