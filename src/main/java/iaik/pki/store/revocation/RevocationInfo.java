/*
 * A record of the revocation information a status was based on: the certificate whose status was
 * checked and the revocation sources (CRLs, OCSP responses) used. ValidatorImpl collects these
 * without duplicates, so two records are equal when they name the same certificate and sources of
 * the same type, URI and issuing date, in the same order.
 */
package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The revocation sources used for the status of a certificate.
 */
public class RevocationInfo {

  /** The certificate whose status was checked. */
  protected X509Certificate certificate_;

  /** The revocation sources used, never null. */
  protected List revocationSources_;

  /**
   * Constructor.
   *
   * @param certificate the certificate whose status was checked, may be null
   * @param revocationSources the RevocationSource objects used (copied), may be null
   */
  public RevocationInfo(X509Certificate certificate, List revocationSources) {
    certificate_ = certificate;
    revocationSources_ = (revocationSources == null) ? new ArrayList() : new ArrayList(
        revocationSources);
  }

  /**
   * Returns the revocation sources used.
   *
   * @return an unmodifiable list of RevocationSource objects, never null
   */
  public List getRevocationSources() {
    return Collections.unmodifiableList(revocationSources_);
  }

  /**
   * Equal to another RevocationInfo with an equal certificate and sources of the same type, URI
   * and issuing date, in the same order.
   *
   * @param other the object to compare with
   * @return true if equal
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof RevocationInfo)) {
      return false;
    }
    RevocationInfo ri = (RevocationInfo) other;
    if (!equal(certificate_, ri.certificate_)
        || revocationSources_.size() != ri.revocationSources_.size()) {
      return false;
    }
    Iterator mine = revocationSources_.iterator();
    Iterator theirs = ri.revocationSources_.iterator();
    while (mine.hasNext()) {
      RevocationSource a = (RevocationSource) mine.next();
      RevocationSource b = (RevocationSource) theirs.next();
      if (a == b) {
        continue;
      }
      if (a == null || b == null || !equal(a.getType(), b.getType())
          || !equal(a.getUri(), b.getUri()) || !equal(a.getTime(), b.getTime())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Hash code consistent with equals.
   *
   * @return the hash code
   */
  public int hashCode() {
    int h = (certificate_ == null) ? 0 : certificate_.hashCode();
    for (Iterator it = revocationSources_.iterator(); it.hasNext();) {
      RevocationSource rs = (RevocationSource) it.next();
      if (rs != null) {
        h = 31 * h + hash(rs.getType());
        h = 31 * h + hash(rs.getUri());
        h = 31 * h + hash(rs.getTime());
      }
    }
    return h;
  }

  /**
   * Returns the certificate's subject and the sources' type, URI and date.
   *
   * @return a readable form
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("RevocationInfo[");
    sb.append(certificate_ == null ? null : certificate_.getSubjectDN());
    for (Iterator it = revocationSources_.iterator(); it.hasNext();) {
      RevocationSource rs = (RevocationSource) it.next();
      if (rs != null) {
        Date time = rs.getTime();
        sb.append(", ").append(rs.getType()).append(' ').append(rs.getUri()).append(' ')
            .append(time);
      }
    }
    return sb.append(']').toString();
  }

  // ---------------------------------------------------------------------------

  private static boolean equal(Object a, Object b) {
    return (a == null) ? b == null : a.equals(b);
  }

  private static int hash(Object o) {
    return (o == null) ? 0 : o.hashCode();
  }
}
