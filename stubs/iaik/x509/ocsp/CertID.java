/* Stand-in for the outside toolkit: OCSP CertID (hash algorithm, issuer name hash, issuer key hash, serial), built with the JDK digest and Bouncy Castle ASN.1. */
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * Identifies a certificate in OCSP. Equal when hash algorithm OID, both hashes and
 * the serial number are equal (algorithm parameters are ignored).
 */
public class CertID {

  private final org.bouncycastle.asn1.ocsp.CertID id_;

  /**
   * Computes the CertID of a certificate from its issuer's name and public key.
   *
   * @throws NoSuchAlgorithmException if the hash algorithm is not available
   */
  public CertID(AlgorithmID hashAlg, Name issuerName, PublicKey issuerKey, BigInteger serial)
      throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance(hashAlg.getImplementationName());
    byte[] nameHash = md.digest(issuerName.getEncoded());
    byte[] keyBits = SubjectPublicKeyInfo.getInstance(issuerKey.getEncoded()).getPublicKeyData().getBytes();
    byte[] keyHash = md.digest(keyBits);
    ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(hashAlg.getAlgorithm().getID());
    AlgorithmIdentifier ai = new DefaultDigestAlgorithmIdentifierFinder().find(oid);
    if (ai == null || ai.getAlgorithm() == null) {
      ai = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
    }
    id_ = new org.bouncycastle.asn1.ocsp.CertID(ai, new DEROctetString(nameHash),
        new DEROctetString(keyHash), new ASN1Integer(serial));
  }

  CertID(org.bouncycastle.asn1.ocsp.CertID id) {
    id_ = id;
  }

  /** The ASN.1 structure. */
  org.bouncycastle.asn1.ocsp.CertID toASN1() {
    return id_;
  }

  // ---------------------------------------------------------------------------

  /** Equal by algorithm OID, name hash, key hash and serial number. */
  public boolean equals(Object o) {
    if (!(o instanceof CertID)) {
      return false;
    }
    org.bouncycastle.asn1.ocsp.CertID c = ((CertID) o).id_;
    return id_.getHashAlgorithm().getAlgorithm().equals(c.getHashAlgorithm().getAlgorithm())
        && Arrays.equals(id_.getIssuerNameHash().getOctets(), c.getIssuerNameHash().getOctets())
        && Arrays.equals(id_.getIssuerKeyHash().getOctets(), c.getIssuerKeyHash().getOctets())
        && id_.getSerialNumber().getValue().equals(c.getSerialNumber().getValue());
  }

  /** Hash of the compared fields. */
  public int hashCode() {
    return Objects.hash(id_.getHashAlgorithm().getAlgorithm(), id_.getSerialNumber().getValue(),
        Arrays.hashCode(id_.getIssuerNameHash().getOctets()), Arrays.hashCode(id_.getIssuerKeyHash().getOctets()));
  }

  /** Serial number, algorithm and hashes. */
  public String toString() {
    return "CertID[serial=" + id_.getSerialNumber().getValue()
        + ", hashAlg=" + id_.getHashAlgorithm().getAlgorithm().getId()
        + ", nameHash=" + iaik.utils.Util.toString(id_.getIssuerNameHash().getOctets(), "")
        + ", keyHash=" + iaik.utils.Util.toString(id_.getIssuerKeyHash().getOctets(), "") + "]";
  }
}
