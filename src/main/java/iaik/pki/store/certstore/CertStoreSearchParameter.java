package iaik.pki.store.certstore;

/**
 * interface define default cert store search parameters supported by the cert stores. search parameters
 * decide how to match a certificate with a query that holds a name.
 * 
 */
public interface CertStoreSearchParameter {

  /**
   * search parameter to allow a match of the certificates SerialNumber and the issuer DN.
   */
  public final static int SERIAL_ISSUER = 0;
  /**
   * search parameter to allow a simple map of certificates subject DN.
   */
  public final static int SUBJECT_DN = 1;
  /**
   * search parameter to allow a simple map of certificates issuer DN.
   */
  public final static int ISSUER_DN = 2;
  /**
   * search parameter to allow a simple map of certificates mail address
   */
  public final static int MAIL_ADDRESS = 3;
  /**
   * search parameter to allow a simple map of certificates subjectKeyIdentifier
   */
  public final static int SUBJECT_KEY_ID = 4; // not all certstores might support
                                              // this

}
