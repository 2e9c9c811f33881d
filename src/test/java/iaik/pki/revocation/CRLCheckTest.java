/*
 * The CRL jobs through PKIFactory and a PKIModule: the CRL of the certificate's distribution point
 * downloaded over http, file and ldap; a user-given CRL with downloads off; the cached CRL reused;
 * a distribution point given with reason flags.
 */
package iaik.pki.revocation;

import static org.junit.Assert.assertEquals;

import iaik.pki.PKIModule;
import iaik.pki.TestPKI;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.junit.Rule;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * CRL checks of a good and a revoked certificate.
 */
public class CRLCheckTest {

  /**
   * The rule's field is created anew for each test, so every test gets a fresh CA, trust directory
   * and HTTP peer, and its request counter starts at zero; after each test the peer is stopped and
   * the scratch directory deleted.
   */
  @Rule
  public final RevocationFixture f_ = new RevocationFixture();

  /** Checks that the good certificate is Valid and the revoked one revoked for keyCompromise. */
  static void assertGoodAndRevoked(PKIModule module, X509Certificate good, X509Certificate revoked)
      throws Exception {
    // The helper returns "Valid" only for a valid result that lists revocation information, so a
    // pass in which no CRL was consulted would fail this check.
    assertEquals("Valid", RevocationFixture.status(module, good));
    RevocationStatus status = RevocationFixture.validate(module, revoked).getRevocationStatus();
    assertEquals("Invalid", status.getStatusCode());
    // The cast throws ClassCastException if an Invalid status is of another type, which also fails
    // the test.
    assertEquals(1, ((RevocationStatusRevoked) status).getRevocationReason());
  }

  @Test
  public void crlOverHttp() throws Exception {
    // The URL points at the local peer, and both certificates carry it as their CRL distribution
    // point.
    String dp = f_.peer_.url("/ca.crl");
    X509Certificate good = f_.cert("Good", dp, null);
    X509Certificate revoked = f_.cert("Revoked", dp, null);
    // The CRL is made after the certificates because it must name the revoked certificate; the
    // peer serves these bytes when that path is fetched.
    f_.peer_.content_.put("/ca.crl", f_.crl(new X509Certificate[] { revoked }));
    // The profile's preferred service order names crl alone.
    assertGoodAndRevoked(f_.module(f_.config(), new String[] { "crl" }), good, revoked);
  }

  @Test
  public void crlFromFile() throws Exception {
    // The distribution point is a file: URI in the scratch directory, which is removed after the
    // test.
    File file = new File(f_.dir_, "ca.crl");
    X509Certificate good = f_.cert("Good", file.toURI().toString(), null);
    X509Certificate revoked = f_.cert("Revoked", file.toURI().toString(), null);
    // The file must exist before validation reads it through the URI.
    TestPKI.write(file, f_.crl(new X509Certificate[] { revoked }));
    assertGoodAndRevoked(f_.module(f_.config(), new String[] { "crl" }), good, revoked);
  }

  @Test
  public void crlFromLdap() throws Exception {
    // An in-memory directory under the base c=AT; the finally block shuts it down even when an
    // assertion fails.
    InMemoryDirectoryServer ldap = TestPKI.ldap("c=AT");
    try {
      // The DN in the URL has its space percent-encoded and must match the entry added below; the
      // part after '?' names the attribute that holds the CRL.
      String dp = "ldap://127.0.0.1:" + ldap.getListenPort()
          + "/cn=Test%20CA,o=Test,c=AT?certificateRevocationList;binary";
      X509Certificate good = f_.cert("Good", dp, null);
      X509Certificate revoked = f_.cert("Revoked", dp, null);
      TestPKI.ldapAdd(ldap, "cn=Test CA,o=Test,c=AT", "certificateRevocationList;binary",
          f_.crl(new X509Certificate[] { revoked }));
      assertGoodAndRevoked(f_.module(f_.config(), new String[] { "crl" }), good, revoked);
    } finally {
      // Passing true also closes connections that are still open.
      ldap.shutDown(true);
    }
  }

  @Test
  public void userCRLWithDownloadsOff() throws Exception {
    String dp = f_.peer_.url("/ca.crl");
    X509Certificate good = f_.cert("Good", dp, null);
    X509Certificate revoked = f_.cert("Revoked", dp, null);
    // The peer serves an empty CRL, so a download would make the revoked certificate come out
    // Valid; only the user-given CRL below revokes it.
    f_.peer_.content_.put("/ca.crl", f_.crl(new X509Certificate[0]));
    X509CRL[] crls = { new X509CRL(new ByteArrayInputStream(f_.crl(new X509Certificate[] { revoked }))) };
    PKIModule module = f_.module(f_.config(), new String[] { "crl" });
    // With allowDownload false, the result rests on the given CRLs alone.
    assertEquals("Valid", RevocationFixture.status(module, good, crls, null, false));
    assertEquals("Invalid", RevocationFixture.status(module, revoked, crls, null, false));
    // A count of zero shows that neither validation contacted the peer.
    assertEquals(0, f_.peer_.requests_.get());
  }

  @Test
  public void cachedCRLReused() throws Exception {
    String dp = f_.peer_.url("/ca.crl");
    X509Certificate good = f_.cert("Good", dp, null);
    X509Certificate revoked = f_.cert("Revoked", dp, null);
    f_.peer_.content_.put("/ca.crl", f_.crl(new X509Certificate[] { revoked }));
    PKIModule module = f_.module(f_.config(), new String[] { "crl" });
    assertGoodAndRevoked(module, good, revoked);
    assertEquals("Valid", RevocationFixture.status(module, good));
    // Three validations have run but only one request reached the peer, so the CRL fetched first
    // was reused.
    assertEquals(1, f_.peer_.requests_.get());
    // With the content gone, a new download would find nothing; the Invalid result below must come
    // from the cached CRL.
    f_.peer_.content_.clear();
    assertEquals("Invalid", RevocationFixture.status(module, revoked));
  }

  @Test
  public void reasonFlagsPointNeedsTrustedCRL() throws Exception {
    // one point for all nine reason bits: a CRL of the CA makes the certificate Valid, a CRL of
    // a CA that is not trusted leaves it Unknown
    String dp = f_.peer_.url("/ca.crl");
    // ORing all nine ReasonFlags constants gives a bit string with every reason set, so this one
    // point covers all reasons.
    int all = ReasonFlags.unused | ReasonFlags.keyCompromise | ReasonFlags.cACompromise
        | ReasonFlags.affiliationChanged | ReasonFlags.superseded | ReasonFlags.cessationOfOperation
        | ReasonFlags.certificateHold | ReasonFlags.privilegeWithdrawn | ReasonFlags.aACompromise;
    // The distribution point has a URI full name, the reasons and a null cRLIssuer, so its CRL
    // must be signed by the certificate's issuer.
    X509Certificate cert = TestPKI.cert("CN=Reasons,O=Test,C=AT")
        .issuer(f_.ca_, f_.caKeys_.getPrivate())
        .extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
            new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(
                GeneralName.uniformResourceIdentifier, dp))), new ReasonFlags(all), null) }))
        .build();
    // An empty CRL of the trusted CA: nothing is revoked.
    f_.peer_.content_.put("/ca.crl", f_.crl(new X509Certificate[0]));
    assertEquals("Valid", RevocationFixture.status(f_.module(f_.config(), new String[] { "crl" }),
        cert));
    // A second CA built apart from the fixture, so it is absent from the trust directory.
    TestPKI.CertBuilder other = TestPKI.cert("CN=Other CA,O=Test,C=AT").ca(-1);
    // The same path now serves an empty CRL signed with the other CA's key.
    f_.peer_.content_.put("/ca.crl", TestPKI.crl(other.build(), other.keys().getPrivate(),
        new X509Certificate[0]));
    assertEquals("Unknown", RevocationFixture.status(f_.module(f_.config(),
        new String[] { "crl" }), cert));
  }
}
