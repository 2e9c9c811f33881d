package iaik.pki.store.certstore;

/**
 * common configuration interface for a certstore handling
 * 
 */
public interface CertStoreConfiguration {

  /**
   * get the configured categories of certificate stores
   * 
   * @return the parameters of the configured certstores.
   */
  public CertStoreParameters[] getParameters();

}
