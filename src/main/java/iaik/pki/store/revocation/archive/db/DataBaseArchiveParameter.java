/*
 * Supplies the JDBC URL that opens, and in ArchiveFactory also keys, a database archive.
 */
package iaik.pki.store.revocation.archive.db;

import iaik.pki.store.revocation.archive.ArchiveParameter;

public interface DataBaseArchiveParameter extends ArchiveParameter {
  /**
   * URL for the database.
   */
  public String getJDBCUrl();
}
