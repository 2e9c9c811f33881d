package iaik.pki.store.certstore.directory;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStoreException;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;

/**
 * DirectoryCertStore extension that manages additions and removals of
 * certificates to/from the cert store by watching its file system directory.
 * <p>
 * If a directory named "toBeAdded" exists in the root directory given by the
 * full qualified cert store parameters, all certificates contained in this
 * directory will be added to the cert store when it is created and before
 * processing each request.
 * <p>
 * If a directory named "toBeRemoved" exists in the root directory given by the
 * full qualified cert store parameters, all certificates contained in this
 * directory will be removed from the cert store when it is created and before
 * processing each request.
 * 
 */
public class DebugDirectoryCertStore extends DirectoryCertStore {

  /**
   * Flag indicating if we should take care of additional certificates.
   */
  protected boolean addUpdate_ = false;

  /**
   * Flag indicating if we should take care of removed certificates.
   */
  protected boolean removeUpdate_ = false;

  /**
   * Directory that is searched for additional certificates.
   */
  protected File addDir_;

  /**
   * Directory that is search for certificates to be removed.
   */
  protected File removeDir_;

  /**
   * Creates a new DebugDirectoryCertStore object.
   * 
   * @param paramsI
   *          The DirectoryCertStoreParameters defining the root directory of
   *          the directory cert store.
   * @param tid
   *          an instance of transaction id
   * @throws DirectoryStoreException
   *           if initialization of the cert store fails.
   */
  public DebugDirectoryCertStore(DirectoryCertStoreParameters paramsI,
      TransactionId tid) throws DirectoryStoreException {
    // The superclass constructor runs first, so baseDir_ is set and has passed its existence and
    // permission checks before the subdirectories are looked up.
    super(paramsI, tid);
    // A read-only store never looks for the subdirectories. Both flags stay false, so nothing is
    // added or removed here or in getCertificates.
    if (isReadOnly()) {
      log_.debug(tid,
          "Certstore read only; toBeAdded directory not used", null);
    } else {
      checkUpdates(tid);
    }
    // Additions run before removals, so a certificate placed in both directories ends up removed.
    if (this.addUpdate_) {
      addCertificates(tid);
    }
    if (this.removeUpdate_) {
      removeCertificates(tid);
    }
  }

  /**
   * Checks if the subdirectories managing addition and removal of
   * certificates exist and sets the appropriate flags.
   * 
   * @param tid
   *          an instance of transaction id
   */
  protected void checkUpdates(TransactionId tid) {
    // Both flags are set only once, at construction. A subdirectory created later is never
    // noticed.
    addDir_ = new File(baseDir_, "toBeAdded");
    addUpdate_ = addDir_.exists();
    log_.debug(tid, "Checking for certificates to be added : " + addUpdate_,
        null);

    removeDir_ = new File(baseDir_, "toBeRemoved");
    removeUpdate_ = removeDir_.exists();
    log_.debug(tid,
        "Checking for certificates to be removed : " + removeUpdate_, null);
  }

  /**
   * Adds certificates to the cert store that have been copied to the right
   * directory. If no error occurs, the certificate files will be deleted.
   * 
   * @param tid
   *          an instance of transaction id
   * @throws DirectoryStoreException
   *           if loading or storing a certificate fails
   */
  protected synchronized void addCertificates(TransactionId tid)
      throws DirectoryStoreException {
    try {
      // Every file here must hold one certificate. The first file that fails to load or store ends
      // the loop with a DirectoryStoreException. That file and the rest stay in place, while
      // earlier files are already stored and deleted.
      File[] certs = addDir_.listFiles();
      for (int i = 0; i < certs.length; i++) {
        FileInputStream fis = new FileInputStream(certs[i]);
        X509Certificate cert = null;
        try {
          cert = new X509Certificate(fis);
        } finally {
          fis.close();
        }
        super.storeCertificate(cert, tid);
        // A file that cannot be deleted stays and is stored again on the next call.
        if (!certs[i].delete()) {
          log_.warn(tid, "Cannot delete certificate "
              + certs[i].getAbsolutePath(), null);
        }
      }
    } catch (Exception ex) {
      throw new DirectoryStoreException("Cannot add certificates",
          ex, getClass().getName() + ":1");
    }
  }

  /**
   * Removes certificates from the cert store that have been copied to the
   * right directory. If no error occurs, the certificate files will be
   * deleted.
   * 
   * @param tid
   *          an instance of transaction id
   * @throws DirectoryStoreException
   *           if loading or removing a certificate fails
   * 
   */
  protected synchronized void removeCertificates(TransactionId tid)
      throws DirectoryStoreException {
    try {
      File[] certs = removeDir_.listFiles();
      for (int i = 0; i < certs.length; i++) {
        FileInputStream fis = new FileInputStream(certs[i]);
        X509Certificate cert = null;
        try {
          cert = new X509Certificate(fis);
        } finally {
          fis.close();
        }
        // removeCertificate returns false when the certificate is not stored. The source file is
        // still deleted in that case.
        super.removeCertificate(cert, tid);
        if (!certs[i].delete()) {
          log_.warn(tid, "Cannot delete certificate "
              + certs[i].getAbsolutePath(), null);
        }
      }
    } catch (Exception ex) {
      throw new DirectoryStoreException("Cannot add certificates",
          ex, getClass().getName() + ":1");
    }
  }

  /**
   * Returns X509Certificate[] containing X509Certificate objects matching the
   * given selector.
   * 
   * @param sel
   *          selector used for selecting matching certificates.
   * @param tid
   *          an instance of transaction id
   * @return decoded certificates found in the cert store matching the given
   *         selector.
   * @throws CertStoreException
   *           if an error occurs.
   */
  public X509Certificate[] getCertificates(CertSelector sel, TransactionId tid)
      throws CertStoreException {
    // Pending additions and removals are applied before every lookup, so results include files
    // dropped in since the last call.
    if (this.addUpdate_) {
      log_
          .debug(tid, "Checking for new certificates to be added", null);
      this.addCertificates(tid);
    }
    if (this.removeUpdate_) {
      log_.debug(tid, "Checking for new certificates to be removed",
          null);
      this.removeCertificates(tid);
    }
    return super.getCertificates(sel, tid);
  }

}
