/*
 * Builds SubjectDNCertSelectors by delegating to CertSelectorHandlers kept in a table keyed by
 * each handler's getSupportedType. The static createCertSelector methods lazily create one shared
 * factory and then call the matching instance getCertSelector. That method picks the handler for
 * the requested type and falls back to the handler under SimpleCertSelectorHandler.SUPPORTED_TYPE
 * when the type is null or unknown. Handlers can be added or removed on the shared instance at
 * runtime.
 */
package iaik.pki.store.certstore;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.directory.DirectoryCertSelectorHandler;
import iaik.pki.store.certstore.indexeddirectory.IndexedDirectoryCertSelectorHandler;
import iaik.pki.store.certstore.ldap.LDAPCertSelectorHandler;
import iaik.x509.X509Certificate;

import java.util.Hashtable;

/**
 * factory class to create CertSelectors.
 * 
 */
public class CertSelectorFactory {

  // static fields
  
  /**
   * private instance of factory.
   */
  private static CertSelectorFactory instance_ = null;

  // instance fields

  /**
   * Hashtable holding registered CertSelectorHandlers.
   */
  protected Hashtable certSelectorHandlers_ = new Hashtable();

  /**
   * default CertSelectorHandler.
   */
  protected CertSelectorHandler defaultHandler_ = new SimpleCertSelectorHandler();

  /**
   * adds a new CertSelectorHandler it the factory.
   * 
   * @param handler
   *          to add
   */
  public synchronized void addCertSelectorHandler(CertSelectorHandler handler) {
    if (null == handler) throw new NullPointerException("Argument \"handler\" must not be null.");
    // A handler whose type is already present replaces the earlier one, so each type maps to at
    // most one handler.
    certSelectorHandlers_.put(handler.getSupportedType(), handler);
  }

  /**
   * removes a CertSelecorHandler from the factory.
   * 
   * @param handler
   *          to remove
   */
  public synchronized void removeCertSelectorHandler(CertSelectorHandler handler) {
    if (null == handler) throw new NullPointerException("Cannot remove handler that is null.");
    // Removal goes by type, not by identity. Any handler registered under the same type is
    // removed, even if it is a different object from the one passed.
    certSelectorHandlers_.remove(handler.getSupportedType());
  }

  /**
   * constructs a new CertSelectorFactory. Adds defaultHandlers.
   */
  protected CertSelectorFactory() {
    // The simple handler is registered first. Both getCertSelector methods rely on an entry under
    // its type for their fallback.
    addCertSelectorHandler(new SimpleCertSelectorHandler());
    addCertSelectorHandler(new LDAPCertSelectorHandler());
    addCertSelectorHandler(new DirectoryCertSelectorHandler());
    addCertSelectorHandler(new IndexedDirectoryCertSelectorHandler());
  }

  /**
   * creates a CertSelector interface for a given CertStoreType.
   * 
   * @param subjectDN
   *          The X500Name to select from one or more certificate stores
   * @param type
   *          CertStore-Type to search in
   * @return a suitable certificate selector
   * @throws CertStoreException
   *           is thrown if a no suitable CertSelector can be created.
   */
  public static SubjectDNCertSelector createCertSelector(Name subjectDN, String type) throws CertStoreException {
    if (null == subjectDN) {
      throw new NullPointerException("Argument \"name\" must not be null.");
    }
    // The unsynchronized test skips locking once the instance exists. The second test inside the
    // lock keeps two racing threads from each building a factory.
    if (null == instance_) {
        // the class object serves as lock for the lazy creation of the instance
        synchronized(CertSelectorFactory.class) {
            if (null == instance_) {
                instance_ = new CertSelectorFactory();
            }
        }
    }
    return instance_.getCertSelector(subjectDN, type);
  }

  /**
   * creates a CertSelector interface for a given CertStoreType.
   * 
   * @param cert
   *          The Subject of this Cert will be queried from one or more certificate stores
   * @param type
   *          CertStore-Type to search in
   * @return a suitable certificate selector
   * @throws CertStoreException
   *           is thrown if a no suitable CertSelector can be created.
   */
  public static SubjectDNCertSelector createCertSelector(X509Certificate cert, String type) throws CertStoreException {
    if (null == cert) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    // Uses the same lazy initialisation as the Name variant and shares instance_ with it, so
    // whichever method runs first creates the single factory.
    if (null == instance_) {
        // the class object serves as lock for the lazy creation of the instance
        synchronized(CertSelectorFactory.class) {
            if (null == instance_) {
                instance_ = new CertSelectorFactory();
            }
        }
    }
    return instance_.getCertSelector(cert, type);
  }

  /**
   * creates a CertSelector interface for a given CertSelectorType.
   * 
   * @param name
   *          The X500Name to select from one or more certificate stores
   * @param type
   *          CertStore-Type to search in
   * @return a suitable certificate selector
   * @throws CertStoreException
   *           is thrown if a no suitable CertSelector can be created.
   */
  protected SubjectDNCertSelector getCertSelector(Name name, String type) throws CertStoreException {
    CertSelectorHandler handler = null;
    // A null type and a type with no registered handler both use the DEFAULT entry. For example,
    // an unregistered type such as "unknown" yields the simple handler's selector instead of an
    // error.
    if (null == type) {
      handler = (CertSelectorHandler) certSelectorHandlers_.get(SimpleCertSelectorHandler.SUPPORTED_TYPE);
    } else {
      handler = (CertSelectorHandler) certSelectorHandlers_.get(type);
      if (null == handler) {
        handler = (CertSelectorHandler) certSelectorHandlers_.get(SimpleCertSelectorHandler.SUPPORTED_TYPE);
      }
    }
    // If no handler is registered under DEFAULT either, handler is null here and this call throws
    // NullPointerException.
    return handler.getCertSelector(name);
  }

  /**
   * creates a CertSelector interface for a given CertSelectorType.
   * 
   * @param cert
   *          The Subject of this Cert will be queried from one or more certificate stores
   * @param type
   *          CertStore-Type to search in
   * @return a suitable certificate selector
   * @throws CertStoreException
   *           is thrown if a no suitable CertSelector can be created.
   */
  protected SubjectDNCertSelector getCertSelector(X509Certificate cert, String type) throws CertStoreException {
    // Uses the same handler lookup and fallback as the Name overload; only the argument passed to
    // the chosen handler differs.
    CertSelectorHandler handler = null;
    if (null == type) {
      handler = (CertSelectorHandler) certSelectorHandlers_.get(SimpleCertSelectorHandler.SUPPORTED_TYPE);
    } else {
      handler = (CertSelectorHandler) certSelectorHandlers_.get(type);
      if (null == handler) {
        handler = (CertSelectorHandler) certSelectorHandlers_.get(SimpleCertSelectorHandler.SUPPORTED_TYPE);
      }
    }
    return handler.getCertSelector(cert);
  }

}
