package iaik.pki.store.certstore;

/**
 * a common interface for certstores.
 * 
 */
public interface CertStoreParameters {

  /**
   * indicates if the implemented store is Read/Write able.
   * 
   * @return true if the store is read only
   */
  public boolean isReadOnly();

  /**
   * returns a unique Identifier for this CertStore.
   * 
   * @return the certstore identifier
   */
  public String getId();

  /**
   * returns the type of CertStore which is implemented by the concrete implementation.
   * 
   * @return String the kind of certstore
   */
  public String getType();

}
