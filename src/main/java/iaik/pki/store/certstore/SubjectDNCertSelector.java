/*
 * Base selector that matches certificates whose subject DN equals a stored Name. The Name is taken
 * either from a given certificate or passed in directly. Subclasses only decide what getSelector
 * returns. The methods here accept transaction ids but do not use them.
 */
package iaik.pki.store.certstore;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * A generic implementation of a CertSelector that matches certs on the given Subject DN.
 * 
 */
public abstract class SubjectDNCertSelector implements CertSelector {

  /**
   * Null only after the protected no-argument constructor; the public constructors always set it.
   */
  protected Name subjectDN_ = null;

  /**
   * Constructs a CertificateSelector object without subject DN.
   */
  protected SubjectDNCertSelector() {
  }

  /**
   * constructs a CertificateSelector that parses certificates for the given base cert's subjectDN. Checks
   * if subjectDN's match
   * 
   * @param cert
   *          X509Certificate to use the subject DN as search parameter.
   */
  public SubjectDNCertSelector(X509Certificate cert) {
    if (null == cert)
      throw new NullPointerException("Argument \"cert\" must not be null.");
    // The cast requires the certificate's getSubjectDN to return a Name. Any other Principal type
    // would throw ClassCastException.
    subjectDN_ = (Name) cert.getSubjectDN();
  }

  /**
   * constructs a CertificateSelector that parses Certifcates. Checks if subjectDN's match
   * 
   * @param subjectDN
   *          X500Name
   */
  public SubjectDNCertSelector(Name subjectDN) {
    if (null == subjectDN)
      throw new NullPointerException("Argument \"subjectDN\" must not be null.");
    subjectDN_ = subjectDN;
  }


  /**
   * returns the subject DN of this CertSelector.
   * @param tid the transaction id for logging purposes.
   * 
   * @return the subjectDN as X500Name
   */
  public Name getSubjectDN(TransactionId tid) {
    return subjectDN_;
  }

  /*
   * @see iaik.pki.store.certstore.CertSelector#matches(iaik.x509.X509Certificate,
   *      iaik.logging.TransactionId)
   */
  public boolean matches(X509Certificate cert, TransactionId tid) {
    if (null == cert)
      throw new NullPointerException("Argument \"cert\" must not be null.");
    // Compares the certificate's DN with the stored one using equals, so the result follows that
    // class's notion of DN equality rather than comparing string text.
    return cert.getSubjectDN().equals(subjectDN_);
  }

  // abstract methods:
  public abstract Object getSelector(TransactionId transactionId);
}
