package iaik.pki.store.revocation.archive;

import iaik.logging.TransactionId;

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * A store of raw revocation data keyed by revocation type, distribution point and issue time. The
 * database implementation accepts only the type "crl" and throws ArchiveException for any other
 * type.
 */
public interface Archive {
  /**
   * The type of this archive.
   */
  public String getArchiveType();

  /**
   * Adds revocation information to the archive.
   * 
   * @throws ArchiveException
   */
  public void add(String type, String distributionPoint, byte[] revocationData, Date time,
      Collection supplementalData, TransactionId transactionId) throws ArchiveException;

  /**
   * The supported revocation types.
   */
  public Set /*<String>*/ getSupportedRevocationTypes();

  /**
   * The distribution points stored in the archive for the given revocation type.
   * 
   * @throws ArchiveException
   */
  public Set /*<String>*/ getDistributionPoints(String type, TransactionId transactionId)
      throws ArchiveException;

  /**
   * Retrieves revocation information from the archive.
   * 
   * @throws ArchiveException
   */
  public InputStream get(String type, String distributionPoint, Date concernedDate,
      Date notBefore, TransactionId transactionId) throws ArchiveException;

  /**
   * Deletes old revocation information from the archive.
   * 
   * @throws ArchiveException
   */
  public void deleteOldArchiveEntries(String type, Date olderThan, TransactionId transactionId)
      throws ArchiveException;
}
