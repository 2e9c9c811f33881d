/*
 * Tests of SimplePKI: the static calls with trusted anchors, an instance from a configuration and
 * a profile, the setters, and the command line run in a child JVM as a user runs it.
 */
package iaik.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509Certificate;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of SimplePKI. setUp builds fresh certificates for every test, and the store ids carry id_,
 * so stores and trust stores made in one test never reuse a name from an earlier test in the same
 * JVM.
 */
public class SimplePKITest {

  /**
   * Each test gets its own temporary root directory, removed after the test; the configuration,
   * profile, trust directory and DER files of a test all live under it.
   */
  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  /**
   * The counter is static, so it keeps growing across the tests of one JVM; with the millisecond
   * time it keeps id_ distinct even when two setUp calls fall in the same millisecond, e.g.
   * "sp-t-1" and then "sp-t-2".
   */
  private static int count_;

  private String id_;
  /**
   * root_ issues ca_ and ca_ issues ee_; stranger_ has exactly the subject and issuer names of ee_
   * but chains to another root, so only its signature and key identifiers tell it apart.
   */
  private X509Certificate root_, ca_, ee_, stranger_;

  @Before
  public void setUp() {
    id_ = "sp-" + System.currentTimeMillis() + "-" + (++count_);
    // ca(-1) makes a CA without a path length limit, while ca(0) below lets that CA issue only end
    // entities.
    TestPKI.CertBuilder r = TestPKI.cert("CN=Root " + id_).ca(-1);
    root_ = r.build();
    // keys() returns the key pair made when the builder was created, so the builder r must be kept
    // to sign certificates issued under root_.
    TestPKI.CertBuilder c = TestPKI.cert("CN=CA " + id_).ca(0).issuer(root_, r.keys().getPrivate());
    ca_ = c.build();
    ee_ = TestPKI.cert("CN=EE " + id_).issuer(ca_, c.keys().getPrivate()).build();
    // the same names under a root that is trusted nowhere
    TestPKI.CertBuilder r2 = TestPKI.cert("CN=Root " + id_).ca(-1);
    X509Certificate root2 = r2.build();
    TestPKI.CertBuilder c2 = TestPKI.cert("CN=CA " + id_).ca(0).issuer(root2, r2.keys().getPrivate());
    // The other root and its CA are thrown away: stranger_ must never find its real issuer in any
    // store or path.
    stranger_ = TestPKI.cert("CN=EE " + id_).issuer(c2.build(), c2.keys().getPrivate()).build();
  }

  /**
   * Writes UTF-8 text under the temporary root, replacing any file of the same name.
   */
  private File write(String name, String text) throws Exception {
    File f = new File(tmp_.getRoot(), name);
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  /** A plain configuration with a memory cert store, and a plain profile trusting root_. */
  private File[] files() throws Exception {
    // The trust directory holds only root.der, the DER form of root_, so the profile's directory
    // trust store trusts root_ alone.
    File trust = tmp_.newFolder("trust-" + id_);
    TestPKI.write(new File(trust, "root.der"), root_.getEncoded());
    // Revocation checking and authority information access are off in the profile, because the
    // root_ chain has no CRL distribution points and validation must need no network.
    return new File[] {
        write("config.cfg", "[MemoryCertStore]\nid=cs-" + id_ + "\n\n[Common]\ntimeout=10000\n"),
        write("profile.cfg", "[DirectoryTrustStore]\nid=ts-" + id_ + "\nuri=" + trust.getPath()
            + "\n\n[Common]\nrevocationChecking=false\nuseAuthorityInfoAccess=false\n") };
  }

  // ---------------------------------------------------------------------------

  @Test
  public void staticCallsWithTrustedAnchors() throws Exception {
    // The peer is started before the certificates are built, because the CRL distribution point
    // URLs include the port it picked when it started.
    TestPKI.HttpPeer peer = new TestPKI.HttpPeer();
    try {
      // the static calls check revocation: CRLs for the CA and the end entity
      TestPKI.CertBuilder r = TestPKI.cert("CN=Root " + id_).ca(-1);
      X509Certificate root = r.build();
      TestPKI.CertBuilder c = TestPKI.cert("CN=CA " + id_).ca(0).crlDP(peer.url("/root.crl"))
          .issuer(root, r.keys().getPrivate());
      X509Certificate ca = c.build();
      X509Certificate ee = TestPKI.cert("CN=EE " + id_).crlDP(peer.url("/ca.crl"))
          .issuer(ca, c.keys().getPrivate()).build();
      // The CRLs revoke nothing, so revocation checks pass; they can be added after the
      // certificates because the peer looks up content_ only when a request comes in.
      peer.content_.put("/root.crl", TestPKI.crl(root, r.keys().getPrivate(), new X509Certificate[0]));
      peer.content_.put("/ca.crl", TestPKI.crl(ca, c.keys().getPrivate(), new X509Certificate[0]));

      // other is a self-signed CA with no link to ee, so no path from ee reaches it.
      X509Certificate[] other = { TestPKI.cert("CN=Other " + id_).ca(-1).build() };
      X509Certificate[] path = { ca };
      PKIResult result = SimplePKI.validateCertificate(null, other, path, ee);
      assertFalse(result.isCertificateValid());
      // With only an unrelated anchor, the expected failure reason is CHAINING and not a signature
      // or revocation error.
      assertEquals(ValidationResult.CHAINING, result.getValidationResult().getFailedReason());
      X509Certificate[] anchors = { root };
      // The message is the full result's toString, so a failing assertion shows why validation
      // failed.
      assertTrue(SimplePKI.validateCertificate(null, anchors, new X509Certificate[] { ca }, ee)
          .toString(), SimplePKI.isCertificateValid(null, anchors, new X509Certificate[] { ca }, ee));
      // With no path and only root as anchor, stranger_ cannot chain, because its real CA is never
      // supplied.
      assertFalse(SimplePKI.isCertificateValid(null, anchors, null, stranger_));
      // root is no longer trusted when the next call gives only another anchor
      assertFalse(SimplePKI.isCertificateValid(null, other, path, ee));
    } finally {
      // Stopped in finally so the server shuts down even when an assertion fails.
      peer.stop();
    }
  }

  @Test
  public void instanceFromConfigurationAndProfile() throws Exception {
    // The instance gets a memory cert store under a per-test id.
    SimplePKI pki = new SimplePKI(null, new DefaultPKIConfiguration(new CertStoreParameters[] {
        new GenericCertStoreParameters("cs-" + id_, false, "memory") }));
    DefaultTrustStoreProfile ts = new DefaultTrustStoreProfile("ts-" + id_, "memory", null);
    // root_ is added to the same memory trust store that the profile below names by id, so the
    // instance trusts root_ only.
    TrustStoreFactory.getInstance(ts, null).addCertificate(root_, null);
    DefaultPKIProfile profile = new DefaultPKIProfile(ts);
    // Revocation is off because ee_ and ca_ carry no CRL distribution points.
    profile.setRevocationChecking(false);
    pki.setProfile(profile);
    assertTrue(pki.isCertificateValid(new X509Certificate[] { ca_ }, ee_));
    assertFalse(pki.isCertificateValid(new X509Certificate[] { ca_ }, stranger_));

    // static calls in another thread do not lend the instance their cert store, which lacks the CA
    pki.setConfiguration(new DefaultPKIConfiguration(new CertStoreParameters[] {
        new DefaultDirectoryCertStoreParameters("dir-" + id_, tmp_.getRoot() + "/cs", true, false) }));
    PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(null).storeCertificate(ca_, null);
    final X509Certificate[] other = { TestPKI.cert("CN=Other " + id_).ca(-1).build() };
    // AtomicBoolean makes the stop flag set by the test thread visible to the loop in the
    // background thread.
    final AtomicBoolean stop = new AtomicBoolean();
    Thread statics = new Thread() {
      public void run() {
        while (!stop.get()) {
          try {
            // Each call gives its own anchors and no path; any PKIException is ignored, because
            // the loop only keeps static calls running while the instance validates.
            SimplePKI.validateCertificate(null, other, null, stranger_);
          } catch (PKIException e) {
            // only the swaps matter here
          }
        }
      }
    };
    statics.start();
    try {
      for (int i = 0; i < 100; i++) {
        // Each of the 100 rounds must still find ca_ in the instance's store; the index in the
        // message shows which round went wrong.
        assertTrue("validation " + i, pki.isCertificateValid(null, ee_));
      }
    } finally {
      // The flag is set and the thread joined in finally, so the background thread ends even when
      // an assertion fails, and join does not wait forever.
      stop.set(true);
      statics.join();
    }
  }

  @Test
  public void setConfigurationAndProfileFromFiles() throws Exception {
    File[] files = files();
    SimplePKI pki = new SimplePKI(null);
    // The type argument "plain" picks the loader for the section-and-key format that files()
    // writes.
    pki.setConfiguration(files[0], "plain");
    pki.setProfile(files[1], "plain");
    // Here the CA is given in the path, so this needs only the profile's trust directory.
    assertTrue(pki.isCertificateValid(new X509Certificate[] { ca_ }, ee_));
    // the configuration replaced the empty one: its memory store is writeable
    PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(null).storeCertificate(ca_, null);
    // With no path, this passes only if ca_ is found in the store it was just written to.
    assertTrue(pki.isCertificateValid(null, ee_));
  }

  // ---------------------------------------------------------------------------

  /** Runs SimplePKI.main in a child JVM; returns the exit code and stdout. */
  private Object[] run(String[] args) throws Exception {
    // The child runs the java binary of the running JVM; the Surefire test class path is used when
    // that property is set, otherwise java.class.path, so the child sees the same classes as the
    // tests.
    List cmd = new ArrayList(Arrays.asList(new String[] {
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
        "iaik.pki.SimplePKI" }));
    cmd.addAll(Arrays.asList(args));
    // stderr is discarded and stdout is read to its end before waitFor, so a full pipe cannot
    // block the child while the parent waits for it.
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    // Returns the exit code as an Integer in slot 0 and stdout as a String in slot 1.
    return new Object[] { Integer.valueOf(p.waitFor()), out };
  }

  @Test
  public void commandLine() throws Exception {
    File[] files = files();
    String cfg = files[0].getPath(), prof = files[1].getPath();
    String ee = TestPKI.write(new File(tmp_.getRoot(), "ee.der"), ee_.getEncoded()).getPath();
    String ca = TestPKI.write(new File(tmp_.getRoot(), "ca.der"), ca_.getEncoded()).getPath();
    String stranger = TestPKI.write(new File(tmp_.getRoot(), "x.der"), stranger_.getEncoded()).getPath();

    // Arguments are configuration, profile, the certificate to check, then the path certificates;
    // exit code 0 with "Certificate is valid." is expected here.
    Object[] r = run(new String[] { cfg, prof, ee, ca });
    // stdout is the message, so a wrong exit code shows what the child printed.
    assertEquals(r[1].toString(), Integer.valueOf(0), r[0]);
    assertTrue(r[1].toString().startsWith("Certificate is valid."));
    // stranger_ with ca_ as path must give exit code 1.
    r = run(new String[] { cfg, prof, stranger, ca });
    assertEquals(r[1].toString(), Integer.valueOf(1), r[0]);
    assertTrue(r[1].toString().startsWith("Certificate is not valid."));
    // Exit code 2 is expected both when no certificate is given and when the certificate argument
    // is the configuration file instead of DER data.
    assertEquals(Integer.valueOf(2), run(new String[] { cfg, prof })[0]);
    assertEquals(Integer.valueOf(2), run(new String[] { cfg, prof, cfg })[0]);
  }
}
