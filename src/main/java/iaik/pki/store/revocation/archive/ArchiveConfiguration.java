package iaik.pki.store.revocation.archive;

/**
 * Input to ArchiveFactory.configure, which accepts only ArchiveTypes.DATABASE with
 * DataBaseArchiveParameter parameters.
 */
public interface ArchiveConfiguration {
  /**
   * Type of the archive
   */
  public String getType();

  /**
   * Parameters for the archive
   */
  public ArchiveParameter getArchiveParameters();
}
