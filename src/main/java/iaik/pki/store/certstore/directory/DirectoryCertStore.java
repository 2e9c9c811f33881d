package iaik.pki.store.certstore.directory;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.utils.Constants;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A directory based certificate store.
 * 
 */
public class DirectoryCertStore extends AbstractCertStore implements
    CertStore {

  /**
   * Is the certstore read only?
   */
  protected boolean readOnly_;

  /**
   * The parameters the cert store was created with.
   */
  protected DirectoryCertStoreParameters params_;

  /**
   * The base directory of the cert store.
   */
  protected File baseDir_;

  /**
   * Creates a new DirectoryCertStore and checks if readonly and new certstore
   * are set properly.
   * 
   * @param paramsI
   *          The DirectoryCertStoreParameters defining the root directory of
   *          the directory cert store.
   * @param tid
   *          an instance of transaction id
   * @throws DirectoryStoreException
   *           if initialization of the cert store fails.
   */
  public DirectoryCertStore(DirectoryCertStoreParameters paramsI,
      TransactionId tid) throws DirectoryStoreException {
    if (paramsI == null) {
      throw new NullPointerException("Directory store parameters mustn't be null");
    }

    if (paramsI.getRootDirectory() == null) {
      throw new NullPointerException("Root directory mustn't be null");
    }

    // Only parameters of type "directory" are accepted. DefaultDirectoryCertStoreParameters always
    // sets this type.
    if (!paramsI.getType().equals("directory")) {
      throw new DirectoryStoreException(
          "Parameters not suitable for this type of certstore", null,
          getClass().getName() + ":1");
    }

    this.params_ = paramsI;
    this.readOnly_ = paramsI.isReadOnly();

    this.baseDir_ = new File(paramsI.getRootDirectory());

    // A missing root is an error unless createNew is set. Even then, a read-only store is refused,
    // because nothing could ever be written to it.
    if (!this.baseDir_.exists()) {
      if (!paramsI.createNew()) {
        throw new DirectoryStoreException("Root directory (\""
            + this.baseDir_.toString() + "\") doesn't exist.", null,
            getClass().getName() + ":2");
      }
      if (this.readOnly_) {
        throw new DirectoryStoreException(
            "Can't create a NEW read only directory: "
                + this.baseDir_.toString(), null, getClass().getName()
                + ":2");
      }
      log_.debug(null, "Creating new directory archive: "
          + this.baseDir_.toString(), null);
      // mkdirs also creates missing parent directories and returns false if any level cannot be
      // made.
      if (!this.baseDir_.mkdirs()) {
        throw new DirectoryStoreException("Can't create directory: "
            + this.baseDir_.toString(), null, getClass().getName() + ":3");
      }
    } else if (paramsI.createNew()) {
      // An existing root is reused as it is when createNew is set; it is not cleared.
      log_.debug(tid, this.baseDir_ + " already exists", null);
    }

    // These permission checks apply to existing and newly created roots alike.
    if (!this.baseDir_.canRead()) {
      throw new DirectoryStoreException("Can't read from directory: "
          + this.baseDir_.toString(), null, getClass().getName() + ":4");
    }

    // Write permission is required only when the store is not read-only.
    if (!this.readOnly_ && !this.baseDir_.canWrite()) {
      throw new DirectoryStoreException("Can't write to directory: "
          + this.baseDir_.toString(), null, getClass().getName() + ":5");
    }
  }

  /**
   * Returns a file name (in HEX notation) for storing the given certificate.
   * This filename is calculated as follows: SHA(DER-encoded cert) as hex.
   * 
   * @param certI
   *          The certificate to generate a filename for.
   * @return a file name (in HEX notation) for storing the given certificate.
   */
  protected static String getFileName(X509Certificate certI) {
    // Hex of the fingerprint with no separator. A 20-byte SHA-1 fingerprint gives a 40-character
    // name, and the same certificate always maps to the same file.
    byte[] sha = certI.getFingerprintSHA();
    return Util.toString(sha, 0, sha.length, "");
  }

  /**
   * Returns the parameters the cert store has been instatiated with.
   * 
   * @return the parameters the cert store has been instatiated with.
   */
  public CertStoreParameters getParameters() {
    return this.params_;
  }

  /**
   * Retrieves all certificates from the directory of the selector's subject
   * DN that match the given selector.
   * 
   * @param sel
   *          SubjectDNCertSelector to be used for filtering.
   * @param tidI
   *          an instance of transaction id
   * @return decoded certificate found in the certstore's directory.
   * @throws CertStoreException
   *           if creation of corresponding directory name fails.
   */
  public synchronized X509Certificate[] getCertificates(CertSelector sel,
      TransactionId tidI) throws CertStoreException {
    log_.debug(tidI, "Trying to get certificate from directory cert store",
        null);

    if (sel == null) {
      throw new NullPointerException("SubjectDNCertSelector mustn't be null");
    }

    File f = null;

    try {
      // Only the selector's Name picks the directory. Which files in it match is left to
      // sel.matches.
      f = new File(this.baseDir_,
          DirectoryNameFormatter.getInstance().getDirectoryName(
              (Name) sel.getSelector(tidI)));
    } catch (ClassCastException cce) {
      throw new DirectoryStoreException("Selector does not return a Name.",
          cce, getClass().getName() + ":6");
    } catch (RFC2253NameParserException e) {
      throw new DirectoryStoreException("Can't convert RDN to directory string", e,
          getClass().getName()
          + ":7");
    }

    // directory with this name doesn't exist
    if (!f.exists()) {
      // No subject directory means nothing is stored for that subject. An empty array is returned,
      // never null.
      log_.debug(tidI, "No matching certificate found", null);
      return new X509Certificate[0]; // not found
    }

    // Let's assume not to many certs in each directory.
    Vector v = new Vector();

    // list the certificate files in the subject directory
    String[] files = f.list();

    log_
        .debug(tidI, "Searching " + files.length + " certificates", null);

    for (int i = 0; i < files.length; i++) {
      String fileName = f.getPath() + Constants.FILE_SEPARATOR + files[i];
      FileInputStream fis = null;
      // A file that fails to load is logged and skipped, so one bad file does not hide the others.
      try {
        fis = new FileInputStream(fileName);

        // try creation of certificate
        X509Certificate cert = new X509Certificate(fis);
        // Closing again in the finally block is harmless for a FileInputStream.
        fis.close();
        if (sel.matches(cert, tidI)) {
          v.add(cert);
        }
      } catch (Exception ex) {
        log_.error(tidI, "Can't load certifcate file from store", ex);
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (IOException ioe) {
            log_.error(tidI, "Error while closing file", ioe);
          }
        }
      }
    }

    X509Certificate[] certArray = new X509Certificate[v.size()];

    log_.debug(tidI, "Found " + certArray.length
        + " certificates in the directory cert store", null);

    // The array is sized exactly, so toArray fills it and returns it.
    return (X509Certificate[]) v.toArray(certArray);
  }

  /**
   * Writes the given certificate to the calculated subdirectory.
   * 
   * @param certI
   *          The certificate that shall be stored.
   * @param tidI
   *          an instance of transaction id
   * 
   * @throws CertStoreException
   *           if the store is read only, the subdirectory can't be
   *           calculated or created, or the file can't be written.
   */
  public synchronized void storeCertificate(X509Certificate certI,
      TransactionId tidI) throws CertStoreException {
    if (certI == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }

    // The read-only check comes before any directory is created.
    if (this.readOnly_) {
      throw new CertStoreException(
          "Can't store certificate to read only store", null,
          getClass().getName() + ":11");
    }

    File directory = null;

    try {
      directory = new File(this.baseDir_,
          DirectoryNameFormatter.getInstance().getDirectoryName(
              (Name) certI.getSubjectDN()));
    } catch (RFC2253NameParserException e) {
      throw new CertStoreException("Can't store certificate", e,
          getClass().getName() + ":8");
    }

    // One subdirectory per distinct subject DN, created on first store.
    if (!directory.exists()) {
      if (!directory.mkdirs()) {
        throw new CertStoreException("Can't create directory "
            + directory.toString(), null, getClass().getName() + ":9");
      }
    }

    // open certificate output
    FileOutputStream fos = null;
    try {
      log_.debug(null, "storing cert \"" + certI.getSubjectDN()
          + "\" to: " + directory.toString(), null);
      File f = new File(directory, getFileName(certI));
      log_.info(tidI, f.getAbsoluteFile(), null);
      // A file with the same fingerprint is overwritten; it holds the same certificate.
      fos = new FileOutputStream(f);
      certI.writeTo(fos);
    } catch (IOException iox) {
      log_.warn(tidI, "Error when writing to file", iox);
      throw new CertStoreException("Can't write certificate file", iox,
          getClass().getName() + ":10");
    } finally {
      if (fos != null) {
        try {
          fos.flush();
          fos.close();
        } catch (IOException e) {
          // do nothing
        }
      }
    }
  }

  /**
   * Returns a unique identifier for this cert store.
   * 
   * @return a unique identifier for this cert store.
   */
  public String getUniqueID() {
    // Type followed directly by the root path, e.g. "directory" and "/var/certs" give
    // "directory/var/certs".
    return getType() + this.params_.getRootDirectory();
  }

  /**
   * Determines if the DirectoryCertStore is read only.
   * 
   * @return true If this DirectoryCertStore is read only, false otherwise.
   * @see iaik.pki.store.certstore.CertStore#isReadOnly()
   */
  public boolean isReadOnly() {
    return this.readOnly_;
  }

  /**
   * Returns the type of the certstore.
   * 
   * @return back the type of the certstore.
   * @see iaik.pki.store.certstore.CertStore#getType()
   */
  public String getType() {
    return "directory";
  }

  /**
   * Removes the given certificate from the certstore.
   * 
   * @param certI
   *          The certificate to remove from the cert store.
   * @param tidI
   *          an instance of transaction id
   * @return true if certificate was removed, otherwise false
   * @throws CertStoreException
   *           if the directory name can't be calculated or the file can't be
   *           deleted
   */
  protected synchronized boolean removeCertificate(X509Certificate certI,
      TransactionId tidI) throws CertStoreException {
    if (certI == null) {
      throw new NullPointerException("Can't remove null");
    }

    try {
      File directory = new File(this.baseDir_,
          DirectoryNameFormatter.getInstance().getDirectoryName(
              (Name) certI.getSubjectDN()));

      File f = new File(directory, getFileName(certI));

      // A certificate that is not stored yields false, not an exception.
      if (!f.exists()) {
        return false;
      }

      if (!f.delete()) {
        log_.warn(tidI, "Cannot delete file " + f
            + "from directory cert store", null);
        throw new CertStoreException("Can't delete file " + f.toString(), null,
            getClass().getName() + ":14");
      }

      // No more files in subject dir? -> kill subject dir
      if (directory.list().length == 0) {
        // Failure to delete the empty subject directory is only logged. getCertificates then finds
        // no files there and returns an empty result.
        if (!directory.delete()) {
          log_.info(tidI, "Can't remove directory", null);
          // directory not killed, no matter, file remains, life goes
          // on...
        }
      }

      return true;
    } catch (RFC2253NameParserException e) {
      throw new CertStoreException(
          "Can't remove certificate from directory store", e,
          getClass().getName() + ":13");
    }
  }
}
