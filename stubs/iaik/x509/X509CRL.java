/* Stand-in for the outside toolkit: X.509 CRL wrapping the JDK CertificateFactory CRL; extensions decoded with Bouncy Castle. */
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 CRL. All JDK members delegate to a CRL parsed by the JDK;
 * {@link #getIssuerDN()} returns a {@link Name}.
 */
public class X509CRL extends java.security.cert.X509CRL {

  private final java.security.cert.X509CRL crl_;
  private final Name issuer_;

  // ---------------------------------------------------------------------------
  // construction

  /** Reads one DER (or PEM) CRL from a stream. */
  public X509CRL(InputStream is) throws IOException, CRLException {
    try {
      crl_ = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(is);
    } catch (CertificateException e) {
      throw new CRLException("No X.509 factory", e);
    }
    if (crl_ == null) {
      throw new CRLException("No CRL in stream");
    }
    try {
      issuer_ = new Name(crl_.getIssuerX500Principal().getEncoded());
    } catch (IllegalArgumentException e) {
      throw new CRLException("Bad issuer name", e);
    }
  }

  // ---------------------------------------------------------------------------
  // toolkit members

  /** Returns the decoded CRL extension (e.g. IssuingDistributionPoint), or null if absent. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    Set<String> crit = crl_.getCriticalExtensionOIDs();
    return V3Extension.create(oid, crl_.getExtensionValue(oid.getID()),
        crit != null && crit.contains(oid.getID()));
  }

  /**
   * Returns the entry for the certificate (matching serial number and certificate
   * issuer), or null if it is not listed.
   */
  public RevokedCertificate containsCertificate(java.security.cert.X509Certificate cert) {
    X509CRLEntry e = crl_.getRevokedCertificate(cert);
    return e == null ? null : new RevokedCertificate(e);
  }

  /** Returns the issuer name as {@link Name}. */
  @SuppressWarnings("deprecation")
  public Name getIssuerDN() {
    return issuer_;
  }

  // ---------------------------------------------------------------------------
  // JDK members, delegated

  public byte[] getEncoded() throws CRLException {
    return crl_.getEncoded();
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl_.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CRLException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    crl_.verify(key, sigProvider);
  }

  /** Returns the version, 1-based as in the JDK (v2 = 2). */
  public int getVersion() {
    return crl_.getVersion();
  }

  public Date getThisUpdate() {
    return crl_.getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl_.getNextUpdate();
  }

  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl_.getRevokedCertificate(serialNumber);
  }

  public X509CRLEntry getRevokedCertificate(java.security.cert.X509Certificate cert) {
    return crl_.getRevokedCertificate(cert);
  }

  public Set<? extends X509CRLEntry> getRevokedCertificates() {
    return crl_.getRevokedCertificates();
  }

  public byte[] getTBSCertList() throws CRLException {
    return crl_.getTBSCertList();
  }

  public byte[] getSignature() {
    return crl_.getSignature();
  }

  public String getSigAlgName() {
    return crl_.getSigAlgName();
  }

  public String getSigAlgOID() {
    return crl_.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return crl_.getSigAlgParams();
  }

  public boolean isRevoked(Certificate cert) {
    return crl_.isRevoked(cert);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return crl_.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return crl_.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return crl_.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return crl_.getExtensionValue(oid);
  }

  public String toString() {
    return crl_.toString();
  }
}
