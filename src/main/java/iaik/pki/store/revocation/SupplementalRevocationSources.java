package iaik.pki.store.revocation;

import java.util.Hashtable;

/**
 * wrapper for supplemental revocation sources
 * i.e. data used to find out whether certificates are revoked
 * if no up-to-date revocation info is available
 */
public class SupplementalRevocationSources {
  /**
   * Both tables stay null until set. The getters return the stored table itself, so changes made
   * through them affect this object.
   */
  protected Hashtable crlRevocationSources_;
  protected Hashtable ocspRevocationSources_;
  protected boolean useSupplementalRevocationSourcesOnly_;
  
  /**
   * Constructor
   * 
   * @param useSupplementalRevocationSourcesOnly <code>true</code> if supplemental revocation should only be used
   *        <code>false</code> otherwise
   */
  public SupplementalRevocationSources(boolean useSupplementalRevocationSourcesOnly) {
    super();

    // The use-only flag is fixed at construction and has no setter.
    useSupplementalRevocationSourcesOnly_ = useSupplementalRevocationSourcesOnly;
  }
  
  /**
   * @return Returns the crlRevocationSources.
   */
  public Hashtable getCrlRevocationSources() {
    return crlRevocationSources_;
  }
  
  /**
   * @param crlRevocationSources The crlRevocationSources to set.
   */
  public void setCrlRevocationSources(Hashtable crlRevocationSources) {
    crlRevocationSources_ = crlRevocationSources;
  }
  
  /**
   * @return Returns the ocspRevocationSources.
   */
  public Hashtable getOcspRevocationSources() {
    return ocspRevocationSources_;
  }
  
  /**
   * @param ocspRevocationSources The ocspRevocationSources to set.
   */
  public void setOcspRevocationSources(Hashtable ocspRevocationSources) {
    ocspRevocationSources_ = ocspRevocationSources;
  }
  
  /**
   * @return Returns the useSupplementalRevocationSourcesOnly.
   */
  public boolean useSupplementalRevocationSourcesOnly() {
    return useSupplementalRevocationSourcesOnly_;
  }
}
