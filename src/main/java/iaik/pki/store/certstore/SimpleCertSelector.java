/*
 * Concrete subject-DN selector whose selector object is the subject DN itself. It inherits
 * matching from SubjectDNCertSelector unchanged.
 */
package iaik.pki.store.certstore;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * simple implementation of a Certificate selector that does only Subject DN matching.
 * 
 */
public class SimpleCertSelector extends SubjectDNCertSelector {

  /**
   * cannot create a SimpleCertSelector with no subjectDN
   */
  protected SimpleCertSelector() {

  }

  /**
   * constructs a CertificateSelector that parses Certifcates. Checks if subjectDN's match
   * 
   * @param cert
   *          X509Certificate whose subject DN is used
   */
  public SimpleCertSelector(X509Certificate cert) {
      // The base constructor rejects a null certificate and takes that certificate's subject DN.
      super(cert);
  }

  /**
   * Constructs a CertificateSelector that searches for Certificates. Checks if subjectDN's match
   * 
   * @param name
   *          X500Name
   */
  public SimpleCertSelector(Name name) {
      super(name);
  }

  /**
   * returns the selector for this CertSelector.
   * 
   * @param tid
   *          for logging purpose
   * @return the subjectDN as X500Name
   */
  public Object getSelector(TransactionId tid) {
      // Returns the same Name that matches compares against. After the protected no-argument
      // constructor, this is null.
      return getSubjectDN(tid);
  }

  
}
