package iaik.pki.store.certstore.directory;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.SubjectDNCertSelector;
import iaik.x509.X509Certificate;

import java.util.Arrays;

/**
 * Class that allows to store the hash of the certificate we're searching for.
 * 
 */
public class DirectoryCertSelector extends SubjectDNCertSelector {

  /**
   * Hash of the certificate searched for.
   */
  protected byte[] hash_;

  /**
   * Do we have a hash to compare?
   */
  protected boolean hasHash_ = false;

  /**
   * C'tor. Creates a new instance of this class using the given Name as
   * SubjectDN.
   * 
   * @param subjectDNI
   *          SubjectDN to compare.
   */
  public DirectoryCertSelector(Name subjectDNI) {
    // Without a certificate no hash is set, so every certificate whose subject DN matches is
    // accepted.
    super(subjectDNI);
  }

  /**
   * C'tor. Creates a new instance of this class using the information retrieved
   * from the input certificate.
   * 
   * @param certI
   *          The certificate used to get subject DN, etc. from.
   */
  public DirectoryCertSelector(X509Certificate certI) {
    super(certI);
    // The fingerprint pins this selector to one exact certificate. Other certificates with the
    // same subject DN do not match.
    hash_ = certI.getFingerprintSHA();
    hasHash_ = true;
  }

  /**
   * This method returns the Name set as subjectDN for this instance.
   * 
   * @param tidI
   *          an instance of transaction id
   * @return The subjectDN as Name.
   */
  public Object getSelector(TransactionId tidI) {
    // DirectoryCertStore casts this value to Name and hashes it into the subject directory name,
    // so it must stay a Name.
    return getSubjectDN(tidI);
  }

  /**
   * Checks if the candidate matches the subject DN and, if a hash has been
   * set, the SHA fingerprint of this selector.
   * 
   * @param candidateI
   *          The X509Certificate to compare.
   * @param tidI
   *          an instance of transaction id
   * @return true if the selector matches the candidate.
   */
  public boolean matches(X509Certificate candidateI, TransactionId tidI) {
    if (!super.matches(candidateI, tidI)) {
      return false;
    }

    // The fingerprint is compared only after the subject DN already matched.
    if (hasHash_) {
      return Arrays.equals(hash_, candidateI.getFingerprintSHA());
    }

    return true;
  }
}
