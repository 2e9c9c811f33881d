/*
 * Plain holder of a trust decision on a CRL issuer or OCSP responder. The list of revocation
 * infos is never null: it starts empty, and setting null empties it.
 */
package iaik.pki.pathvalidation;

import iaik.pki.revocation.TrustResult;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Default {@link TrustResult} implementation.
 */
public class TrustResultImpl implements TrustResult {

  /** Whether the issuer or responder is trusted. */
  protected boolean trusted_;

  /** The key to verify with, may be null. */
  protected PublicKey publicKey_;

  /** The revocation infos gathered, never null. */
  protected Collection revocationInfoList_ = new ArrayList();

  /**
   * Constructor.
   *
   * @param trusted whether the issuer or responder is trusted
   * @param publicKey the key to verify with, may be null
   */
  public TrustResultImpl(boolean trusted, PublicKey publicKey) {
    trusted_ = trusted;
    publicKey_ = publicKey;
  }

  /**
   * @see TrustResult#isCertificateTrusted()
   */
  public boolean isCertificateTrusted() {
    return trusted_;
  }

  /**
   * @see TrustResult#getPublicKey()
   */
  public PublicKey getPublicKey() {
    return publicKey_;
  }

  /**
   * @see TrustResult#getRevocationInfoList()
   */
  public Collection getRevocationInfoList() {
    return revocationInfoList_;
  }

  /**
   * Sets the revocation infos gathered.
   *
   * @param revocationInfoList the revocation infos (copied), or null for none
   */
  public void setRevocationInfoList(Collection revocationInfoList) {
    revocationInfoList_ = (revocationInfoList == null) ? new ArrayList() : new ArrayList(
        revocationInfoList);
  }

  public String toString() {
    return "TrustResult[trusted=" + trusted_ + ", revocation infos=" + revocationInfoList_.size()
        + "]";
  }
}
