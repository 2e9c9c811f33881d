/*
 * Tests of PKIFactory and of validation through a PKIModule: where path construction finds the
 * issuer (cert store, user intermediates, AIA over http, file and ldap), autoAddCertificates, no
 * path, user-given revocation data, the OCSP request flag and a responder whose own check needs
 * itself.
 */
package iaik.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultValid;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

public class PKIModuleTest {

  /**
   * Static, so it keeps rising across the tests of one run; together with the current time it
   * keeps id_ distinct even when two setUp calls fall in the same millisecond.
   */
  private static int count_;

  private String id_;
  private KeyPair rootKeys_, caKeys_;
  private X509Certificate root_, ca_;

  @Before
  public void setUp() {
    // PKIFactory and TrustStoreFactory are singletons that outlive a test, and a trust store
    // handler returns the same store for the same profile id. Putting this id into every subject
    // name and store id keeps one test's trusted root and stored CA from being seen by the next
    // test.
    id_ = "pm-" + System.currentTimeMillis() + "-" + (++count_);
    // The root is built first because the CA certificate is signed with the root's private key,
    // which builder r hands out after build.
    TestPKI.CertBuilder r = TestPKI.cert("CN=Root " + id_).ca(-1);
    root_ = r.build();
    rootKeys_ = r.keys();
    TestPKI.CertBuilder c = TestPKI.cert("CN=CA " + id_).ca(0).issuer(root_, rootKeys_.getPrivate());
    ca_ = c.build();
    caKeys_ = c.keys();
  }

  /** Configures the factory in code with a new memory cert store; a profile trusting root_. */
  private DefaultPKIProfile configure() throws Exception {
    // The cert store id also carries id_, so each test starts with an empty memory cert store of
    // its own.
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[] {
        new GenericCertStoreParameters("cs-" + id_, false, "memory") });
    // The configuration goes to the shared factory instance, which validate and inCertStore later
    // use as well.
    PKIFactory.getInstance().configure(config, null);
    DefaultTrustStoreProfile ts = new DefaultTrustStoreProfile("ts-" + id_, "memory", null);
    // TrustStoreFactory returns the same store for the same profile id. So the root added here is
    // the store the PKIModule reaches through the profile, and it becomes the only trust anchor.
    TrustStoreFactory.getInstance(ts, null).addCertificate(root_, null);
    DefaultPKIProfile profile = new DefaultPKIProfile(ts);
    // Revocation checking and AIA are off by default, so a test needs only a chain to pass; tests
    // that need them switch them on.
    profile.setRevocationChecking(false);
    profile.setUseAuthorityInfoAccess(false);
    return profile;
  }

  private PKIResult validate(DefaultPKIProfile profile, X509Certificate cert, X509Certificate[] cas)
      throws Exception {
    // A PKIModule is fetched from the profile on every call and asked about the current time.
    return PKIFactory.getInstance().getPKIModule(profile).validateCertificate(new Date(), cert,
        cas, null, null);
  }

  private TestPKI.CertBuilder ee() {
    // The end entity is signed by the CA, not the root, so a valid path needs ca_ from somewhere:
    // the cert store, user intermediates or AIA. The builder is returned unbuilt so a test can add
    // AIA, OCSP or CRL distribution point entries first.
    return TestPKI.cert("CN=EE " + id_).issuer(ca_, caKeys_.getPrivate());
  }

  private boolean inCertStore(X509Certificate cert) throws Exception {
    // The certificate counts as stored when the lookup by its subject DN returns at least one
    // entry.
    return PKIFactory.getInstance().getCertInfoStore()
        .getCertInfoBySubjectDN(cert.getSubjectDN(), true, null).length > 0;
  }

  // ---------------------------------------------------------------------------

  @Test
  public void notConfiguredOrNegativeTimeoutRefused() throws Exception {
    try {
      // Fresh PKIFactory objects are used here instead of getInstance, so the shared factory is
      // left untouched; an unconfigured factory must refuse with error code PKIFactory:1.
      new PKIFactory().getPKIModule(new DefaultPKIProfile(new DefaultTrustStoreProfile("x", "memory", null)));
      fail();
    } catch (PKIException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("iaik.pki.PKIFactory:1"));
    }
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[0]);
    // A negative timeout must be refused at configure time with error code PKIFactory:2.
    config.setTimeout(-1);
    try {
      new PKIFactory().configure(config, null);
      fail();
    } catch (PKIException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("iaik.pki.PKIFactory:2"));
    }
  }

  @Test
  public void issuerInCertStore() throws Exception {
    DefaultPKIProfile profile = configure();
    // No intermediates are passed below, so path construction can only find the issuer in this
    // cert store.
    PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(null).storeCertificate(ca_, null);
    X509Certificate ee = ee().build();
    PKIResult result = validate(profile, ee, null);
    assertTrue(result.toString(), result.isCertificateValid());
    ValidationResultValid valid = (ValidationResultValid) result.getValidationResult();
    // The chain runs from the end entity up to the anchor, which gives three entries: ee, ca_ and
    // root_.
    assertEquals(3, valid.getCertificateChain().size());
    assertEquals(ee, valid.getCertificateChain().get(0));
    assertEquals(ca_, valid.getCertificateChain().get(1));
  }

  @Test
  public void issuerInUserIntermediates() throws Exception {
    DefaultPKIProfile profile = configure();
    X509Certificate ee = ee().build();
    assertTrue(validate(profile, ee, new X509Certificate[] { ca_ }).isCertificateValid());
  }

  @Test
  public void noPathToAnchorIsInvalid() throws Exception {
    DefaultPKIProfile profile = configure();
    // Without intermediates, without a stored CA and with AIA off, the chain cannot reach root_,
    // so the failure must be CHAINING rather than a signature or revocation reason.
    PKIResult result = validate(profile, ee().build(), null);
    assertFalse(result.isCertificateValid());
    assertEquals(ValidationResult.CHAINING, result.getValidationResult().getFailedReason());
  }

  @Test
  public void issuerByAiaOverHttpAutoAdded() throws Exception {
    TestPKI.HttpPeer peer = new TestPKI.HttpPeer();
    try {
      // The CA's DER encoding is served at the path named in the caIssuers entry. Because
      // autoAddCertificates is on, the CA is expected in the cert store after validation.
      peer.content_.put("/ca.der", ca_.getEncoded());
      DefaultPKIProfile profile = configure();
      profile.setUseAuthorityInfoAccess(true);
      profile.setAutoAddCertificates(true);
      X509Certificate ee = ee().caIssuers(peer.url("/ca.der")).build();
      assertTrue(validate(profile, ee, null).isCertificateValid());
      assertTrue(inCertStore(ca_));
    } finally {
      peer.stop();
    }
  }

  @Test
  public void issuerByAiaFromFileLeavesItClosed() throws Exception {
    File file = File.createTempFile("ca-" + id_, ".der");
    try {
      Files.write(file.toPath(), ca_.getEncoded());
      DefaultPKIProfile profile = configure();
      profile.setUseAuthorityInfoAccess(true);
      // The CA is reached through a file: URI. Afterwards every open descriptor under
      // /proc/self/fd is compared with the file, to show that the stream was closed. Where /proc
      // is missing, listFiles returns null and the loop is skipped.
      X509Certificate ee = ee().caIssuers(file.toURI().toString()).build();
      assertTrue(validate(profile, ee, null).isCertificateValid());
      // no file descriptor of this process still points at the file
      File[] fds = new File("/proc/self/fd").listFiles();
      for (int i = 0; fds != null && i < fds.length; i++) {
        assertFalse(file.getCanonicalPath().equals(fds[i].getCanonicalPath()));
      }
    } finally {
      file.delete();
    }
  }

  @Test
  public void issuerByAiaOverLdap() throws Exception {
    InMemoryDirectoryServer ldap = TestPKI.ldap("o=Test");
    try {
      // The CA is published under the attribute that the ldap URL below asks for.
      TestPKI.ldapAdd(ldap, "cn=CA,o=Test", "cACertificate;binary", ca_.getEncoded());
      DefaultPKIProfile profile = configure();
      profile.setUseAuthorityInfoAccess(true);
      X509Certificate ee = ee().caIssuers("ldap://127.0.0.1:" + ldap.getListenPort()
          + "/cn=CA,o=Test?cACertificate;binary").build();
      assertTrue(validate(profile, ee, null).isCertificateValid());
      // autoAddCertificates stays off here, so a certificate fetched over AIA must not be written
      // to the cert store.
      assertFalse(inCertStore(ca_));
    } finally {
      ldap.shutDown(true);
    }
  }

  @Test
  public void userCrlAndOcspResponseWithoutDownload() throws Exception {
    DefaultPKIProfile profile = configure();
    profile.setRevocationChecking(true);
    profile.setPreferredServiceOrder(new String[] { "crl" });
    // The test serves nothing at this distribution point, so the revocation status has to come
    // from the CRLs passed to validateCertificate.
    X509Certificate ee = ee().crlDP("http://127.0.0.1:9/none.crl").build();
    X509CRL rootCrl = new X509CRL(new ByteArrayInputStream(TestPKI.crl(root_, rootKeys_.getPrivate(), new X509Certificate[0])));
    // The CA's CRL lists ee as revoked, while the root's CRL lists nothing; the expected failure
    // is therefore REVOCATION.
    X509CRL caCrl = new X509CRL(new ByteArrayInputStream(TestPKI.crl(ca_, caKeys_.getPrivate(), new X509Certificate[] { ee })));
    PKIModule module = PKIFactory.getInstance().getPKIModule(profile);
    PKIResult result = module.validateCertificate(new Date(), ee, new X509Certificate[] { ca_ },
        new X509CRL[] { rootCrl, caCrl }, null, false, null, null);
    assertFalse(result.isCertificateValid());
    assertEquals(ValidationResult.REVOCATION, result.getValidationResult().getFailedReason());

    // OCSP: a good response given by the user, signed by the CA
    profile.setPreferredServiceOrder(new String[] { "ocsp", "crl" });
    ee = ee().ocsp("http://127.0.0.1:9/ocsp").build();
    OCSPReqBuilder req = new OCSPReqBuilder();
    // The CertificateID names ee's serial under issuer ca_ with SHA-1, so the response built from
    // this request answers exactly for ee.
    req.addRequest(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
        new JcaX509CertificateHolder(ca_), ee.getSerialNumber()));
    OCSPResponse resp = new OCSPResponse(TestPKI.ocspResponse(req.build().getEncoded(), ca_,
        caKeys_.getPrivate(), new BigInteger[0]));
    // The flag starts as true, so the assertFalse below shows the module itself wrote false: a
    // response supplied by the user means no request was sent.
    boolean[] sent = { true };
    result = module.validateCertificate(new Date(), ee, new X509Certificate[] { ca_ },
        new X509CRL[] { rootCrl }, new OCSPResponse[] { resp }, false, sent, null);
    assertTrue(result.toString(), result.isCertificateValid());
    assertFalse(sent[0]);
  }

  @Test
  public void ocspRequestSentFlag() throws Exception {
    TestPKI.HttpPeer peer = new TestPKI.HttpPeer();
    try {
      peer.ocsp(ca_, caKeys_.getPrivate(), new BigInteger[0]);
      DefaultPKIProfile profile = configure();
      profile.setRevocationChecking(true);
      profile.setPreferredServiceOrder(new String[] { "ocsp", "crl" });
      X509Certificate ee = ee().ocsp(peer.url("/ocsp")).build();
      X509CRL rootCrl = new X509CRL(new ByteArrayInputStream(TestPKI.crl(root_, rootKeys_.getPrivate(), new X509Certificate[0])));
      // The flag starts as false, so the assertTrue below shows the module reported the request it
      // sent to the peer.
      boolean[] sent = { false };
      PKIResult result = PKIFactory.getInstance().getPKIModule(profile).validateCertificate(new Date(),
          ee, new X509Certificate[] { ca_ }, new X509CRL[] { rootCrl }, null, true, sent, null);
      assertTrue(result.toString(), result.isCertificateValid());
      assertTrue(sent[0]);
    } finally {
      peer.stop();
    }
  }

  @Test
  public void responderCheckedByItselfDoesNotRecurse() throws Exception {
    TestPKI.HttpPeer peer = new TestPKI.HttpPeer();
    try {
      // The responder's certificate names the same peer as its own OCSP source, so checking the
      // responder would ask the responder again.
      TestPKI.CertBuilder r = TestPKI.cert("CN=Responder " + id_).ocsp(peer.url("/ocsp"))
          .extension(Extension.extendedKeyUsage, false,
              new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning))
          .issuer(ca_, caKeys_.getPrivate());
      // The peer signs its responses with the responder's key.
      peer.ocsp(r.build(), r.keys().getPrivate(), new BigInteger[0]);
      DefaultPKIProfile profile = configure();
      profile.setRevocationChecking(true);
      profile.setPreferredServiceOrder(new String[] { "ocsp", "crl" });
      // signer validation gets no user intermediates: the CA must be in the cert store
      PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(null).storeCertificate(ca_, null);
      X509Certificate ee = ee().ocsp(peer.url("/ocsp")).build();
      X509CRL rootCrl = new X509CRL(new ByteArrayInputStream(TestPKI.crl(root_, rootKeys_.getPrivate(), new X509Certificate[0])));
      // The result is expected to be invalid, and the call must return at all, which shows the
      // self-referencing responder check does not loop without end.
      assertFalse(PKIFactory.getInstance().getPKIModule(profile).validateCertificate(new Date(), ee,
          new X509Certificate[] { ca_ }, new X509CRL[] { rootCrl }, null, true, null, null).isCertificateValid());
    } finally {
      peer.stop();
    }
  }
}
