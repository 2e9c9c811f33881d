/* Stand-in for the outside toolkit: OCSP responder id (byName or byKey), from Bouncy Castle's ResponderID. */
package iaik.x509.ocsp;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Identifies the responder by name or by SHA-1 hash of its public key.
 */
public class ResponderID {

  private final org.bouncycastle.asn1.ocsp.ResponderID id_;

  ResponderID(org.bouncycastle.asn1.ocsp.ResponderID id) {
    id_ = id;
  }

  /**
   * True if the certificate belongs to this responder (same subject name, or SHA-1
   * of its public key bits equals the key hash).
   *
   * @throws NoSuchAlgorithmException if SHA-1 is not available
   */
  public boolean isResponderIdFor(X509Certificate cert) throws NoSuchAlgorithmException {
    byte[] keyHash = id_.getKeyHash();
    if (keyHash != null) {
      byte[] bits = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
      return MessageDigest.isEqual(keyHash, MessageDigest.getInstance("SHA-1").digest(bits));
    }
    return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).equals(id_.getName());
  }

  /** Returns the responder name, or null for a byKey id. */
  public Name getName() {
    X500Name n = id_.getName();
    if (n == null) {
      return null;
    }
    try {
      return new Name(n.getEncoded(ASN1Encoding.DER));
    } catch (IOException e) {
      throw new IllegalStateException("Cannot encode responder name", e);
    }
  }
}
