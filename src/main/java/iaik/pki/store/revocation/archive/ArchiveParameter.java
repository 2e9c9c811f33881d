package iaik.pki.store.revocation.archive;

/**
 * Marker type. ArchiveFactory casts it to DataBaseArchiveParameter after an instanceof check.
 */
public interface ArchiveParameter {
// marker interface for data that contains parameters for an archive.
}
