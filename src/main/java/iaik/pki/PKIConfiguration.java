package iaik.pki;

import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;

/**
 * Holds all configuration information for the PKI module.
 * 
 */
public interface PKIConfiguration {

  /**
   * Returns the configuration used for configuring the certificate stores.
   * @return The configuration used for configuring the certificate stores.
   */
  CertStoreConfiguration getCertStoreConfiguration ();

  /**
   * Returns the configuration used for performing revocation checking.
   * @return The configuration used for performing revocation checking.
   */
  RevocationConfiguration getRevocationConfiguration ();
  
  /**
   * Returns an ArchiveConfiguration object. If the return value is null,
   * then no archiving is performed.
   * @return An ArchiveConfiguration object, or null if no archiving shall be
   *         done.
   */
  ArchiveConfiguration getArchiveConfiguration ();

  /**
   * Returns the configuration used for performing certificate validation.
   * @return The configuration used for performing certificate validation.
   */
  ValidationConfiguration getValidationConfiguration ();
  
  /**
   * Returns the connection timeout.
   * @return Connection timeout.
   */
  int getTimeout ();
}
