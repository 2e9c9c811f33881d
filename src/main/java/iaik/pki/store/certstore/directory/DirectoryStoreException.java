package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreException;

/**
 * Signals an error while processing certificates for a cert store of type
 * DirectoryCertStore.
 * 
 */
public class DirectoryStoreException extends CertStoreException {

  /**
   * Creates a new DirectoryStoreException.
   * 
   * @param reasonI
   *          The reason for throwing this exception.
   * @param wrappedI
   *          The wrapped exception.
   * @param uniqueIdentifierI
   *          Unique identifier for locating the exception (e.g. the class
   *          name).
   */
  public DirectoryStoreException(String reasonI, Throwable wrappedI,
      String uniqueIdentifierI) {
    // Being a CertStoreException, this reaches callers that catch the general type. Identifiers
    // such as the class name plus ":2" mark the throw site.
    super(reasonI, wrappedI, uniqueIdentifierI);
  }

}
