/*
 * The OCSP jobs through PKIFactory and a PKIModule: the responder named in the certificate's AIA
 * asked over HTTP, a user-given OCSP response with downloads off, the service order of the
 * profile, and a responder whose certificate carries the no-check extension.
 */
package iaik.pki.revocation;

import static org.junit.Assert.assertEquals;

import iaik.pki.PKIModule;
import iaik.pki.TestPKI;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.math.BigInteger;
import java.security.PrivateKey;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.Rule;
import org.junit.Test;

/**
 * OCSP checks of a good and a revoked certificate.
 */
public class OCSPCheckTest {

  @Rule
  public final RevocationFixture f_ = new RevocationFixture();

  @Test
  public void ocspFromAIA() throws Exception {
    String responder = f_.peer_.url("/ocsp");
    X509Certificate good = f_.cert("Good", null, responder);
    X509Certificate revoked = f_.cert("Revoked", null, responder);
    f_.ocsp(new X509Certificate[] { revoked });
    CRLCheckTest.assertGoodAndRevoked(f_.module(f_.config(), new String[] { "ocsp" }), good,
        revoked);
    assertEquals(2, f_.peer_.requests_.get());
  }

  @Test
  public void userOCSPWithDownloadsOff() throws Exception {
    String responder = f_.peer_.url("/ocsp");
    X509Certificate good = f_.cert("Good", null, responder);
    X509Certificate revoked = f_.cert("Revoked", null, responder);
    f_.ocsp(new X509Certificate[0]);
    PKIModule module = f_.module(f_.config(), new String[] { "ocsp" });
    OCSPResponse[] answers = { userResponse(good, new BigInteger[0]) };
    assertEquals("Valid", RevocationFixture.status(module, good, null, answers, false)
        );
    answers[0] = userResponse(revoked, new BigInteger[] { revoked.getSerialNumber() });
    assertEquals("Invalid", RevocationFixture.status(module, revoked, null, answers, false)
        );
    assertEquals(0, f_.peer_.requests_.get());
  }

  /** A response of the CA for the certificate, the serials in revoked revoked. */
  private OCSPResponse userResponse(X509Certificate cert, BigInteger[] revoked) throws Exception {
    return new OCSPResponse(TestPKI.ocspResponse(f_.ocspRequest(cert).getEncoded(), f_.ca_,
        f_.caKeys_.getPrivate(), revoked));
  }

  @Test
  public void serviceOrderOfProfile() throws Exception {
    // the CRL says revoked, the responder says good: the first service of the order answers
    X509Certificate cert = f_.cert("Both", f_.peer_.url("/ca.crl"), f_.peer_.url("/ocsp"));
    f_.peer_.content_.put("/ca.crl", f_.crl(new X509Certificate[] { cert }));
    f_.ocsp(new X509Certificate[0]);
    assertEquals("Invalid", RevocationFixture.status(
        f_.module(f_.config(), new String[] { "crl", "ocsp" }), cert));
    assertEquals("Valid", RevocationFixture.status(
        f_.module(f_.config(), new String[] { "ocsp", "crl" }), cert));
  }

  @Test
  public void noCheckResponderNeedsTrustedIssuer() throws Exception {
    // the responder's certificate carries no-check: its answer counts when the CA issued that
    // certificate, not when a CA that is not trusted did
    X509Certificate cert = f_.cert("Delegated", null, f_.peer_.url("/ocsp"));
    responder(f_.ca_, f_.caKeys_.getPrivate());
    assertEquals("Valid", RevocationFixture.status(
        f_.module(f_.config(), new String[] { "ocsp" }), cert));
    TestPKI.CertBuilder other = TestPKI.cert("CN=Other CA,O=Test,C=AT").ca(-1);
    responder(other.build(), other.keys().getPrivate());
    assertEquals("Unknown", RevocationFixture.status(
        f_.module(f_.config(), new String[] { "ocsp" }), cert));
  }

  /** The peer answers OCSP as a no-check responder of the issuer; nothing is revoked. */
  private void responder(X509Certificate issuer, PrivateKey issuerKey) {
    TestPKI.CertBuilder b = TestPKI.cert("CN=Responder,O=Test,C=AT").issuer(issuer, issuerKey)
        .extension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE)
        .extension(Extension.extendedKeyUsage, false,
            new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
    f_.peer_.ocsp(b.build(), b.keys().getPrivate(), new BigInteger[0]);
  }
}
