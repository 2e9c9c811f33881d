/*
 * A cert store in one flat directory, one DER certificate per file named by the hex SHA-1
 * fingerprint, with an index in memory that maps subject names (as DirectoryNameFormatter forms
 * them) to the certificate files, so that a search reads only the files it needs. The index is
 * built from the files when the store is opened and kept up to date by store and remove. Type
 * "indexeddirectory".
 */
package iaik.pki.store.certstore.indexeddirectory;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.CertStoreTypes;
import iaik.pki.store.certstore.directory.DirectoryNameFormatter;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A directory based cert store with an index.
 */
public class IndexedDirectoryCertStore extends AbstractCertStore {

  /** The parameters of this store. */
  protected IndexedDirectoryCertStoreParameters params_;

  /** The root directory. */
  protected File baseDir_;

  /** The index: subject key to a Vector of the names of the files with that subject. */
  protected Hashtable index_ = new Hashtable();

  /**
   * Opens (or, if allowed, creates) the store in the parameters' root directory and builds the
   * index from its files.
   *
   * @param params the parameters; must not be null
   * @param transactionId the transaction id for logging
   * @throws CertStoreException if the directory or its index cannot be used
   */
  public IndexedDirectoryCertStore(IndexedDirectoryCertStoreParameters params,
      TransactionId transactionId) throws CertStoreException {
    if (params == null) {
      throw new NullPointerException("Argument \"params\" must not be null.");
    }
    if (!CertStoreTypes.INDEXED_DIRECTORY.equals(params.getType())) {
      throw new CertStoreException("Parameters not suitable for this type of certstore", null,
          getClass().getName() + ":1");
    }
    params_ = params;
    baseDir_ = new File(params.getRootDirectory());
    if (!baseDir_.exists()) {
      if (!params.createNew() || params.isReadOnly()) {
        throw new CertStoreException("Root directory " + baseDir_ + " doesn't exist.", null,
            getClass().getName() + ":2");
      }
      if (!baseDir_.mkdirs()) {
        throw new CertStoreException("Can't create directory " + baseDir_, null,
            getClass().getName() + ":3");
      }
    }
    if (!baseDir_.canRead() || (!params.isReadOnly() && !baseDir_.canWrite())) {
      throw new CertStoreException("Can't access directory " + baseDir_, null,
          getClass().getName() + ":4");
    }
    File[] files = baseDir_.listFiles();
    for (int i = 0; i < files.length; i++) {
      if (files[i].isFile()) {
        try {
          X509Certificate cert = readCert(files[i]);
          indexed(subjectKey((Name) cert.getSubjectDN()), true).add(files[i].getName());
        } catch (Exception e) {
          log_.error(transactionId, "Can't load certificate file " + files[i], e);
        }
      }
    }
    log_.debug(transactionId, "Indexed " + files.length + " files in " + baseDir_, null);
  }

  // ---------------------------------------------------------------------------

  /**
   * @see iaik.pki.store.certstore.CertStore#getCertificates(CertSelector, TransactionId)
   */
  public synchronized X509Certificate[] getCertificates(CertSelector selector,
      TransactionId transactionId) throws CertStoreException {
    if (selector == null) {
      throw new NullPointerException("Selector must not be null.");
    }
    Vector files;
    try {
      files = indexed(subjectKey((Name) selector.getSelector(transactionId)), false);
    } catch (ClassCastException e) {
      throw new CertStoreException("Selector does not return a Name.", e,
          getClass().getName() + ":5");
    }
    Vector found = new Vector();
    for (int i = 0; files != null && i < files.size(); i++) {
      File f = new File(baseDir_, (String) files.get(i));
      try {
        X509Certificate cert = readCert(f);
        if (selector.matches(cert, transactionId)) {
          found.add(cert);
        }
      } catch (IOException e) {
        log_.error(transactionId, "Can't load certificate file " + f, e);
      }
    }
    return (X509Certificate[]) found.toArray(new X509Certificate[found.size()]);
  }

  /**
   * @see iaik.pki.store.certstore.CertStore#storeCertificate(X509Certificate, TransactionId)
   */
  public synchronized void storeCertificate(X509Certificate cert, TransactionId transactionId)
      throws CertStoreException {
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    if (isReadOnly()) {
      throw new CertStoreException("Can't store certificate to read only store", null,
          getClass().getName() + ":6");
    }
    Vector files = indexed(subjectKey((Name) cert.getSubjectDN()), true);
    String name = getFileName(cert);
    if (files.contains(name)) {
      return;
    }
    OutputStream os = null;
    try {
      os = new FileOutputStream(new File(baseDir_, name));
      cert.writeTo(os);
    } catch (IOException e) {
      throw new CertStoreException("Can't write certificate file " + name, e,
          getClass().getName() + ":7");
    } finally {
      close(os);
    }
    files.add(name);
  }

  /**
   * Removes one certificate.
   *
   * @param cert the certificate
   * @param transactionId the transaction id for logging
   * @return true if the certificate was in the store
   * @throws CertStoreException if the store cannot be changed
   */
  protected synchronized boolean removeCertificate(X509Certificate cert,
      TransactionId transactionId) throws CertStoreException {
    if (isReadOnly()) {
      throw new CertStoreException("Can't remove certificate from read only store", null,
          getClass().getName() + ":8");
    }
    Vector files = indexed(subjectKey((Name) cert.getSubjectDN()), false);
    String name = getFileName(cert);
    if (files == null || !files.contains(name)) {
      return false;
    }
    if (!new File(baseDir_, name).delete()) {
      throw new CertStoreException("Can't delete certificate file " + name, null,
          getClass().getName() + ":9");
    }
    files.remove(name);
    return true;
  }

  /**
   * @see iaik.pki.store.certstore.CertStore#getParameters()
   */
  public CertStoreParameters getParameters() {
    return params_;
  }

  /**
   * @see iaik.pki.store.certstore.CertStore#isReadOnly()
   */
  public boolean isReadOnly() {
    return params_.isReadOnly();
  }

  /**
   * @see iaik.pki.store.certstore.CertStore#getUniqueID()
   */
  public String getUniqueID() {
    return params_.getId();
  }

  // ---------------------------------------------------------------------------

  /**
   * Returns the file names indexed under a subject key, creating the entry if asked to.
   */
  private Vector indexed(String key, boolean create) {
    Vector files = (Vector) index_.get(key);
    if (files == null && create) {
      files = new Vector();
      index_.put(key, files);
    }
    return files;
  }

  /**
   * Returns the index key of a subject name.
   */
  private static String subjectKey(Name subject) throws CertStoreException {
    try {
      return DirectoryNameFormatter.getInstance().getDirectoryName(subject);
    } catch (Exception e) {
      throw new CertStoreException("Can't form the index key of " + subject, e,
          IndexedDirectoryCertStore.class.getName() + ":10");
    }
  }

  /**
   * Returns the file name of a certificate: its hex SHA-1 fingerprint.
   */
  private static String getFileName(X509Certificate cert) {
    return Util.toString(cert.getFingerprintSHA(), "");
  }

  /**
   * Reads the certificate of a file.
   */
  private static X509Certificate readCert(File f) throws IOException {
    InputStream is = new FileInputStream(f);
    try {
      return new X509Certificate(is);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Not a certificate: " + f, e);
    } finally {
      close(is);
    }
  }

  /**
   * Closes a stream, ignoring errors.
   */
  private static void close(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        // nothing to do
      }
    }
  }
}
