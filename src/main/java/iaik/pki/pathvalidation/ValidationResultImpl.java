/*
 * Plain holder of a path validation result as ValidatorImpl builds it: the status, the working
 * key, the valid policy tree, the chaining mode and the certificates of the path, then, for an
 * invalid path, the failed reason, the failing index and the revocation status. It implements
 * ValidationResultValid for valid and invalid results alike. Code outside this package (a
 * PKIModule that found no path) uses the public constructor without a policy tree.
 */
package iaik.pki.pathvalidation;

import iaik.pki.revocation.RevocationStatus;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Default {@link ValidationResult} implementation.
 */
public class ValidationResultImpl implements ValidationResultValid {

  /** "VALID" or "INVALID". */
  protected String status_;

  /** The working public key, may be null. */
  protected PublicKey publicKey_;

  /** The valid policy tree, may be null. */
  protected PolicyNodeImpl policyTree_;

  /** The chaining mode, may be null. */
  protected String chainingMode_;

  /** The certificates of the path, target first; never null. */
  protected List certificateChain_;

  /** Why the path is invalid, or null. */
  protected String failedReason_;

  /** Index of the failing certificate, -1 if none. */
  protected int index_ = -1;

  /** The revocation status that made the path invalid, or null. */
  protected RevocationStatus revocationStatus_;

  /** The revocation infos collected, never null. */
  protected List revocationInfos_ = new ArrayList();

  /**
   * Constructor used by ValidatorImpl.
   *
   * @param status "VALID" or "INVALID"; must not be null
   * @param publicKey the working public key, may be null
   * @param policyTree the valid policy tree, may be null
   * @param chainingMode the chaining mode, may be null
   * @param certificateChain the iaik.x509.X509Certificate objects of the path, target first, may
   *          be null
   */
  ValidationResultImpl(String status, PublicKey publicKey, PolicyNodeImpl policyTree,
      String chainingMode, List certificateChain) {
    if (status == null) {
      throw new NullPointerException("Status must not be null.");
    }
    status_ = status;
    publicKey_ = publicKey;
    policyTree_ = policyTree;
    chainingMode_ = chainingMode;
    certificateChain_ = (certificateChain == null) ? new ArrayList() : certificateChain;
  }

  /**
   * Constructor for results made outside path validation (no certification path found, for
   * instance).
   *
   * @param status "VALID" or "INVALID"; must not be null
   * @param publicKey the public key, may be null
   * @param chainingMode the chaining mode, may be null
   * @param certificateChain the iaik.x509.X509Certificate objects of the path, target first, may
   *          be null
   */
  public ValidationResultImpl(String status, PublicKey publicKey, String chainingMode,
      List certificateChain) {
    this(status, publicKey, null, chainingMode, certificateChain);
  }

  // ---------------------------------------------------------------------------

  /**
   * Sets why the path is invalid.
   *
   * @param failedReason one of the failed reasons of {@link ValidationResult}
   */
  public void setFailedReason(String failedReason) {
    failedReason_ = failedReason;
  }

  /**
   * Sets the index of the certificate that made the path invalid.
   *
   * @param index the chain index (0 = target, last = trust anchor)
   */
  public void setIndex(int index) {
    index_ = index;
  }

  /**
   * Sets the revocation status that made the path invalid.
   *
   * @param status the revocation status
   */
  public void setStatus(RevocationStatus status) {
    revocationStatus_ = status;
  }

  /**
   * Adds revocation infos.
   *
   * @param revocationInfos the iaik.pki.store.revocation.RevocationInfo objects, may be null
   */
  public void addRevocationInfos(Collection revocationInfos) {
    if (revocationInfos != null) {
      revocationInfos_.addAll(revocationInfos);
    }
  }

  // ---------------------------------------------------------------------------

  /**
   * @see ValidationResult#getStatus()
   */
  public String getStatus() {
    return status_;
  }

  /**
   * @see ValidationResult#getFailedReason()
   */
  public String getFailedReason() {
    return failedReason_;
  }

  /**
   * @see ValidationResult#getIndex()
   */
  public int getIndex() {
    return index_;
  }

  /**
   * @see ValidationResult#getChainingMode()
   */
  public String getChainingMode() {
    return chainingMode_;
  }

  /**
   * @see ValidationResult#getRevocationStatus()
   */
  public RevocationStatus getRevocationStatus() {
    return revocationStatus_;
  }

  /**
   * @see ValidationResult#getRevocationInfoList()
   */
  public Collection getRevocationInfoList() {
    return Collections.unmodifiableList(revocationInfos_);
  }

  /**
   * @see ValidationResultValid#getPublicKey()
   */
  public PublicKey getPublicKey() {
    return publicKey_;
  }

  /**
   * @see ValidationResultValid#getCertificateChain()
   */
  public List getCertificateChain() {
    return Collections.unmodifiableList(certificateChain_);
  }

  /**
   * Returns status, reason, index and chaining mode.
   *
   * @return a readable form of this result
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("ValidationResult[").append(status_);
    if (failedReason_ != null) {
      sb.append(", reason: ").append(failedReason_);
    }
    if (index_ >= 0) {
      sb.append(", index: ").append(index_);
    }
    if (revocationStatus_ != null) {
      sb.append(", revocation status: ").append(revocationStatus_);
    }
    sb.append(", chaining mode: ").append(chainingMode_);
    return sb.append(']').toString();
  }
}
