/*
 * Creates the cert info store over the cert stores that PKIFactory.configure builds, keeping
 * their order. Every configure call gets a new cert info store.
 */
package iaik.pki.store.certinfo;

import iaik.pki.store.certstore.CertStore;

/**
 * Factory of {@link CertInfoStore} instances.
 */
public class CertInfoStoreFactory {

  /**
   * Not to be instantiated.
   */
  protected CertInfoStoreFactory() {
  }

  /**
   * Returns a new cert info store over the given cert stores.
   *
   * @param certStores the configured cert stores, in the order in which they are searched
   * @return a new cert info store
   * @throws CertInfoStoreException if the store cannot be set up
   */
  public static CertInfoStore getInstance(CertStore[] certStores) throws CertInfoStoreException {
    if (certStores == null) {
      throw new NullPointerException("Cert stores must not be null.");
    }
    return new CertInfoStoreImpl(certStores);
  }
}
