/*
 * Tests of profile files: each trust store type, the common settings, the policy section and the
 * per-URI maximum revocation ages, read from XML and from plain files through ConfigurationFactory
 * and then used to validate a certificate; SimplePKI configured and given its profile from files.
 */
package iaik.pki.config;

import static iaik.pki.config.ConfigurationFileTest.NS;
import static iaik.pki.config.ConfigurationFileTest.PG;
import static iaik.pki.config.ConfigurationFileTest.XML_HEAD;
import static iaik.pki.config.ConfigurationFileTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pki.DefaultPKIProfile;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.PKIFactory;
import iaik.pki.PKIProfile;
import iaik.pki.SimplePKI;
import iaik.pki.TestPKI;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.util.Collections;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfileFileTest {

  /**
   * The only URI given a maximum revocation age in either profile format; checkSettings also
   * queries a second URI to show that the age applies per URI.
   */
  static final String CRL_URI = "http://127.0.0.1/ca.crl";

  static final String ANY_POLICY = "2.5.29.32.0";

  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  /**
   * A clock-based suffix for subject names and store ids. JUnit creates a new instance for each
   * test method, so each test gets its own value and its own certificates.
   */
  final String run_ = Long.toString(System.nanoTime());

  final KeyPair rootKeys_ = TestPKI.keyPair();

  /**
   * root_ is a CA built on rootKeys_, and ee_ is signed with the same private key, so every test
   * validates ee_ against root_ as its anchor.
   */
  final X509Certificate root_ = TestPKI.cert("CN=Profile Root " + run_).keys(rootKeys_).ca(-1).build();

  final X509Certificate ee_ = TestPKI.cert("CN=Profile EE " + run_).issuer(root_, rootKeys_.getPrivate()).build();

  /**
   * The stream is handed over with the format name ("xml" or "plain") and is closed as soon as the
   * call returns, so the profile must be fully read by then.
   */
  static PKIProfile loadProfile(String type, File f) throws Exception {
    try (InputStream in = new FileInputStream(f)) {
      return ConfigurationFactory.getPKIProfile(null, type, in);
    }
  }

  /** The settings both formats set in the tests below, as the profile reports them. */
  static void checkSettings(PKIProfile p) {
    // The cast ties these checks to DefaultPKIProfile; a profile of any other class fails here
    // with a ClassCastException.
    DefaultPKIProfile d = (DefaultPKIProfile) p;
    assertTrue(d.autoAddCertificates());
    assertFalse(d.useAuthorityInfoAccess());
    // The order must match the file: ocsp before crl, as written in ServiceOrder or in
    // serviceOrder=ocsp,crl.
    assertArrayEquals(new String[] {"ocsp", "crl"}, d.getPreferredServiceOrder(null));
    assertEquals("SHA-256", d.getOCSPRequestHashAlgorithm());
    assertTrue(d.getPolicyProcessing());
    assertTrue(d.getNameConstraintsProcessing());
    assertFalse(d.getRevocationChecking());
    assertEquals(Collections.singleton(ANY_POLICY), d.getInitialPolicySet());
    assertTrue(d.getInitialPolicyMappingInhibit());
    assertFalse(d.getInitialExplicitPolicy());
    assertTrue(d.getInitialAnyPolicyInhibit());
    // per-URI ages, no global one
    assertEquals(3600000L, d.getMaxRevocationAge(CRL_URI));
    // A URI missing from the MaxRevocationAge entries reports 0, since neither format sets an age
    // for all URIs.
    assertEquals(0L, d.getMaxRevocationAge("http://127.0.0.1/other.crl"));
  }

  /** Validates the end entity through a module of the factory, with the root among the CAs. */
  boolean validate(PKIProfile p) throws Exception {
    // Reconfigures the factory singleton before each module is requested. The cert store id
    // carries run_, so each test instance names its own memory store.
    PKIFactory.getInstance().configure(new DefaultPKIConfiguration(new CertStoreParameters[] {
      new GenericCertStoreParameters("cs-" + run_, false, "memory")}), null);
    // root_ is passed among the CA certificates, but the profile's trust store must still supply
    // the anchor, and each caller puts root_ there first. The two nulls are passed through as they
    // stand.
    return PKIFactory.getInstance().getPKIModule(p).validateCertificate(new Date(), ee_,
      new X509Certificate[] {root_}, null, null).isCertificateValid();
  }

  // ---------------------------------------------------------------------------

  @Test
  public void xmlProfileWithDirectoryTrustStore() throws Exception {
    // The root is written in DER into a fresh folder; the folder's file URI becomes the directory
    // store's uri, which getURI must return unchanged.
    File trust = tmp_.newFolder("trust");
    TestPKI.write(new File(trust, "root.der"), root_.getEncoded());
    String uri = trust.toURI().toString();
    PKIProfile p = loadProfile("xml", write(tmp_.getRoot(), "profile.xml", XML_HEAD
      + "<pki:PKIProfile" + NS + ">\n"
      + " <pki:DirectoryTrustStore id='dir-" + run_ + "' uri='" + uri + "'/>\n"
      + " <pki:Common>\n"
      + "  <pki:AutoAddCertificates value='true'/>\n"
      + "  <pki:UseAuthorityInfoAccess value='false'/>\n"
      + "  <pki:ServiceOrder><pki:Item>ocsp</pki:Item><pki:Item>crl</pki:Item></pki:ServiceOrder>\n"
      + "  <pki:OCSPRequestHashAlgorithm value='SHA-256'/>\n"
      + "  <pki:PolicyProcessing value='true'/>\n"
      + "  <pki:NameConstraintsProcessing value='true'/>\n"
      + "  <pki:RevocationChecking value='false'/>\n"
      + " </pki:Common>\n"
      + " <pki:Policy>\n"
      + "  <pki:InitialPolicySet><pki:Item>" + ANY_POLICY + "</pki:Item></pki:InitialPolicySet>\n"
      + "  <pki:InitialPolicyMappingInhibit value='true'/>\n"
      + "  <pki:InitialExplicitPolicy value='false'/>\n"
      + "  <pki:InitialAnyPolicyInhibit value='true'/>\n"
      + " </pki:Policy>\n"
      + " <pki:MaxRevocationAge uri='" + CRL_URI + "' value='3600000'/>\n"
      + "</pki:PKIProfile>\n"));
    TrustStoreProfile ts = p.getTrustStoreProfile();
    // The DirectoryTrustStore element maps to the type "directory".
    assertEquals("directory", ts.getType());
    assertEquals(uri, ts.getURI());
    checkSettings(p);
    assertTrue(validate(p));
  }

  @Test
  public void plainProfileWithDataBaseTrustStore() throws Exception {
    // The mask keeps the low 30 bits, so the int cast is never negative. For example, nanoTime
    // 0x140000005 masked gives 5, so the id is "5".
    String id = Integer.toString((int) (System.nanoTime() & 0x3fffffff));
    // The plain format uses [Section] headers and key=value lines. The leading ';' line must not
    // disturb parsing, and the sections mirror the XML test so that checkSettings applies to both.
    PKIProfile p = loadProfile("plain", write(tmp_.getRoot(), "profile.cfg", "; plain profile\n"
      + "[DataBaseTrustStore]\nid=" + id + "\nuri=" + PG + "\n"
      + "[Common]\nautoAddCertificates=true\nuseAuthorityInfoAccess=false\nserviceOrder=ocsp,crl\n"
      + "ocspRequestHashAlgorithm=SHA-256\npolicyProcessing=true\nnameConstraintsProcessing=true\n"
      + "revocationChecking=false\n"
      + "[Policy]\ninitialPolicySet=" + ANY_POLICY + "\ninitialPolicyMappingInhibit=true\n"
      + "initialExplicitPolicy=false\ninitialAnyPolicyInhibit=true\n"
      + "[MaxRevocationAge]\nuri=" + CRL_URI + "\nvalue=3600000\n"));
    TrustStoreProfile ts = p.getTrustStoreProfile();
    // The DataBaseTrustStore section maps to the type "db2".
    assertEquals("db2", ts.getType());
    assertEquals(id, ts.getId());
    assertEquals(PG, ts.getURI());
    checkSettings(p);
    // The store is opened from the profile's own trust store profile, so the root goes into the
    // same store that validation reads.
    TrustStore store = TrustStoreFactory.getInstance(ts, null);
    store.addCertificate(root_, null);
    try {
      assertTrue(validate(p));
    } finally {
      // The finally block takes the root back out even when validation fails or throws, so the
      // database keeps no certificate from this test.
      store.removeCertificate(root_, null);
    }
  }

  /** Which trust store each format reads, for every type. */
  @Test
  public void trustStoreTypes() throws Exception {
    // Each row gives the element or section name, the type it must map to, and the uri, or null
    // for a store that takes none.
    String[][] cases = {
      // element, type, uri
      {"DataBaseTrustStore", "db2", PG},
      {"DirectoryTrustStore", "directory", "file:/var/pki/trust"},
      {"MemoryTrustStore", "memory", null}};
    for (int i = 0; i < cases.length; i++) {
      String uri = cases[i][2];
      // Both files are rewritten under the same names for each case and overwrite the previous
      // case.
      File xml = write(tmp_.getRoot(), "ts.xml", XML_HEAD + "<pki:PKIProfile" + NS + "><pki:" + cases[i][0]
        + " id='7'" + (uri == null ? "" : " uri='" + uri + "'") + "/></pki:PKIProfile>");
      File plain = write(tmp_.getRoot(), "ts.cfg", "[" + cases[i][0] + "]\nid=7\n" + (uri == null ? "" : "uri=" + uri + "\n"));
      // The same case is read in both formats, and both profiles must report the same type, id and
      // uri.
      PKIProfile[] p = {loadProfile("xml", xml), loadProfile("plain", plain)};
      for (int j = 0; j < p.length; j++) {
        TrustStoreProfile ts = p[j].getTrustStoreProfile();
        assertEquals(cases[i][1], ts.getType());
        assertEquals("7", ts.getId());
        assertEquals(uri, ts.getURI());
      }
    }
  }

  /** SimplePKI from a configuration file and a profile file, with a memory trust store. */
  @Test
  public void simplePKIFromFiles() throws Exception {
    // The configuration file declares a memory cert store, and the profile file declares a memory
    // trust store with revocation checking off.
    File cfg = write(tmp_.getRoot(), "pki.xml", XML_HEAD + "<pki:PKIConfiguration" + NS + ">"
      + "<pki:MemoryCertStore id='cs-" + run_ + "'/></pki:PKIConfiguration>");
    File profile = write(tmp_.getRoot(), "profile.cfg", "[MemoryTrustStore]\nid=ts-" + run_
      + "\n[Common]\nrevocationChecking=false\n");
    SimplePKI pki = new SimplePKI(null, cfg, "xml");
    pki.setProfile(profile, "plain");
    // The memory trust store is reached here by its id and type alone, not through the SimplePKI,
    // and the root is added to it before the check.
    TrustStoreFactory.getInstance(new DefaultTrustStoreProfile("ts-" + run_, "memory", null), null)
      .addCertificate(root_, null);
    assertTrue(pki.isCertificateValid(new X509Certificate[] {root_}, ee_));

    // A second root never added to any trust store: its end entity must be rejected even though
    // that root is passed among the CAs.
    KeyPair otherKeys = TestPKI.keyPair();
    X509Certificate other = TestPKI.cert("CN=Other Root " + run_).keys(otherKeys).ca(-1).build();
    X509Certificate otherEE = TestPKI.cert("CN=Other EE " + run_).issuer(other, otherKeys.getPrivate()).build();
    assertFalse(pki.isCertificateValid(new X509Certificate[] {other}, otherEE));
  }
}
