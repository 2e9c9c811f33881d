/*
 * Test fixture of the revocation tests: a CA that is the trust anchor (in a directory trust store),
 * an HTTP peer that serves its CRL and answers OCSP as the CA, end entity certificates pointing
 * there, and the PKIFactory/PKIModule the program validates them through.
 */
package iaik.pki.revocation;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIFactory;
import iaik.pki.PKIModule;
import iaik.pki.TestPKI;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.memory.MemoryCertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Date;

import org.junit.rules.ExternalResource;

/**
 * A CA, its peers and a PKI module to check certificates with.
 */
public class RevocationFixture extends ExternalResource {

  /** The CA certificate, trust anchor. */
  public final X509Certificate ca_;

  /** The CA keys. */
  public final KeyPair caKeys_;

  /** The HTTP peer: CRLs by path, OCSP answers on POST. */
  public final TestPKI.HttpPeer peer_;

  /** A scratch directory, holding the trust store in "trust". */
  public final File dir_;

  private final String trustId_;

  /**
   * Makes a CA named "CN=Test CA,O=Test,C=AT", its trust store and the HTTP peer; a test class
   * holds it as a JUnit rule, which stops it after each test.
   */
  public RevocationFixture() {
    TestPKI.CertBuilder b = TestPKI.cert("CN=Test CA,O=Test,C=AT").ca(-1);
    ca_ = b.build();
    caKeys_ = b.keys();
    try {
      dir_ = Files.createTempDirectory("revocation").toFile();
      TestPKI.write(new File(dir_, "trust/ca.der"), ca_.getEncoded());
      peer_ = new TestPKI.HttpPeer();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    trustId_ = "trust-" + System.nanoTime();
  }

  /** A certificate of the CA with the given CRL DP (if not null) and OCSP responder (if not null). */
  public X509Certificate cert(String cn, String crlDP, String ocsp) {
    TestPKI.CertBuilder b = TestPKI.cert("CN=" + cn + ",O=Test,C=AT").issuer(ca_, caKeys_.getPrivate());
    if (crlDP != null) {
      b.crlDP(crlDP);
    }
    if (ocsp != null) {
      b.ocsp(ocsp);
    }
    return b.build();
  }

  /** The DER CRL of the CA revoking the given certificates. */
  public byte[] crl(X509Certificate[] revoked) {
    return TestPKI.crl(ca_, caKeys_.getPrivate(), revoked);
  }

  /** The peer answers OCSP as the CA, the given certificates being revoked. */
  public void ocsp(X509Certificate[] revoked) {
    BigInteger[] serials = new BigInteger[revoked.length];
    for (int i = 0; i < revoked.length; i++) {
      serials[i] = revoked[i].getSerialNumber();
    }
    peer_.ocsp(ca_, caKeys_.getPrivate(), serials);
  }

  /** An OCSP request (SHA-1 CertID, no nonce) for a certificate of the CA. */
  public OCSPRequest ocspRequest(X509Certificate cert) throws Exception {
    OCSPRequest request = new OCSPRequest();
    request.setRequestList(new Request[] { new Request(new ReqCert(0, new CertID(
        AlgorithmID.getAlgorithmID("SHA"), (Name) cert.getIssuerDN(), ca_.getPublicKey(),
        cert.getSerialNumber()))) });
    return request;
  }

  /** A configuration with one memory cert store and a 5 s timeout. */
  public DefaultPKIConfiguration config() {
    DefaultPKIConfiguration cfg = new DefaultPKIConfiguration(new CertStoreParameters[] {
        new MemoryCertStoreParameters("mem-" + System.nanoTime()) });
    cfg.setTimeout(5000);
    return cfg;
  }

  /** A profile trusting the CA that checks the services in this order. */
  public DefaultPKIProfile profile(String[] serviceOrder) {
    DefaultPKIProfile profile = new DefaultPKIProfile(new DefaultTrustStoreProfile(trustId_,
        "directory", new File(dir_, "trust").getAbsolutePath()));
    profile.setPreferredServiceOrder(serviceOrder);
    return profile;
  }

  /** Configures PKIFactory and returns a module whose profile checks the services in this order. */
  public PKIModule module(DefaultPKIConfiguration cfg, String[] serviceOrder) throws Exception {
    return module(cfg, profile(serviceOrder));
  }

  /** Configures PKIFactory and returns a module of the profile. */
  public PKIModule module(DefaultPKIConfiguration cfg, DefaultPKIProfile profile)
      throws Exception {
    PKIFactory.getInstance().configure(cfg, null);
    return PKIFactory.getInstance().getPKIModule(profile);
  }

  /** The validation result of the certificate now, downloads allowed. */
  public static ValidationResult validate(PKIModule module, X509Certificate cert)
      throws Exception {
    return validate(module, cert, null, null, true);
  }

  /** The validation result of the certificate now. */
  public static ValidationResult validate(PKIModule module, X509Certificate cert, X509CRL[] crls,
      OCSPResponse[] ocsp, boolean allowDownload) throws Exception {
    return module.validateCertificate(new Date(), cert, null, crls, ocsp, allowDownload,
        new boolean[1], null).getValidationResult();
  }

  /**
   * "Valid" for a valid result based on revocation information, else the code of the revocation
   * status of an invalid result ("Invalid", "Unknown"), else the result's status and reason.
   */
  public static String status(ValidationResult result) {
    if (result.getRevocationStatus() != null) {
      return result.getRevocationStatus().getStatusCode();
    }
    if (ValidationResult.VALID.equals(result.getStatus())
        && !result.getRevocationInfoList().isEmpty()) {
      return "Valid";
    }
    return result.getStatus() + " " + result.getFailedReason();
  }

  /** The status (see {@link #status(ValidationResult)}) of the certificate now. */
  public static String status(PKIModule module, X509Certificate cert) throws Exception {
    return status(validate(module, cert));
  }

  /** The status (see {@link #status(ValidationResult)}) of the certificate now. */
  public static String status(PKIModule module, X509Certificate cert, X509CRL[] crls,
      OCSPResponse[] ocsp, boolean allowDownload) throws Exception {
    return status(validate(module, cert, crls, ocsp, allowDownload));
  }

  /** Stops the peer and deletes the scratch directory. */
  protected void after() {
    peer_.stop();
    delete(dir_);
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    file.delete();
  }
}
