/* Stand-in for the outside toolkit: X.509 certificate wrapping the JDK CertificateFactory certificate; names and extensions decoded with Bouncy Castle. */
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 certificate. All JDK members delegate to a certificate parsed by the
 * JDK; {@link #getSubjectDN()} and {@link #getIssuerDN()} return {@link Name}s.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  private static final long serialVersionUID = 1L;

  private final java.security.cert.X509Certificate cert_;
  private final Name subject_;
  private final Name issuer_;

  // ---------------------------------------------------------------------------
  // construction

  /** Reads one DER (or PEM) certificate from a stream. */
  public X509Certificate(InputStream is) throws IOException, CertificateException {
    this(parse(is));
  }

  /** Parses a DER (or PEM) encoded certificate. */
  public X509Certificate(byte[] der) throws CertificateException {
    this(parse(new ByteArrayInputStream(der)));
  }

  private static java.security.cert.X509Certificate parse(InputStream is) throws CertificateException {
    return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
  }

  private X509Certificate(java.security.cert.X509Certificate cert) throws CertificateException {
    cert_ = cert;
    try {
      subject_ = new Name(cert.getSubjectX500Principal().getEncoded());
      issuer_ = new Name(cert.getIssuerX500Principal().getEncoded());
    } catch (IllegalArgumentException e) {
      throw new CertificateParsingException("Bad name in certificate", e);
    }
  }

  // ---------------------------------------------------------------------------
  // toolkit members

  /**
   * Returns the decoded extension (BasicConstraints, KeyUsage, ... for known OIDs,
   * a generic V3Extension otherwise), or null if absent.
   */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    Set<String> crit = cert_.getCriticalExtensionOIDs();
    return V3Extension.create(oid, cert_.getExtensionValue(oid.getID()),
        crit != null && crit.contains(oid.getID()));
  }

  /** Returns the SHA-1 hash of the DER encoding. */
  public byte[] getFingerprintSHA() {
    try {
      return MessageDigest.getInstance("SHA-1").digest(toByteArray());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-1 not available", e);
    }
  }

  /** Returns the DER encoding. */
  public byte[] toByteArray() {
    try {
      return cert_.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new IllegalStateException("Cannot encode certificate", e);
    }
  }

  /** Writes the DER encoding to a stream. */
  public void writeTo(OutputStream os) throws IOException {
    os.write(toByteArray());
  }

  /** Returns the subject name as {@link Name}. */
  @SuppressWarnings("deprecation")
  public Name getSubjectDN() {
    return subject_;
  }

  /** Returns the issuer name as {@link Name}. */
  @SuppressWarnings("deprecation")
  public Name getIssuerDN() {
    return issuer_;
  }

  // ---------------------------------------------------------------------------
  // JDK members, delegated

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert_.checkValidity();
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    cert_.checkValidity(date);
  }

  /** Returns the version, 1-based as in the JDK (v3 = 3). */
  public int getVersion() {
    return cert_.getVersion();
  }

  public BigInteger getSerialNumber() {
    return cert_.getSerialNumber();
  }

  public Date getNotBefore() {
    return cert_.getNotBefore();
  }

  public Date getNotAfter() {
    return cert_.getNotAfter();
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert_.getTBSCertificate();
  }

  public byte[] getSignature() {
    return cert_.getSignature();
  }

  public String getSigAlgName() {
    return cert_.getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert_.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert_.getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert_.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert_.getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return cert_.getKeyUsage();
  }

  public int getBasicConstraints() {
    return cert_.getBasicConstraints();
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    return cert_.getEncoded();
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert_.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert_.verify(key, sigProvider);
  }

  public PublicKey getPublicKey() {
    return cert_.getPublicKey();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return cert_.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return cert_.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return cert_.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return cert_.getExtensionValue(oid);
  }

  public String toString() {
    return cert_.toString();
  }
}
