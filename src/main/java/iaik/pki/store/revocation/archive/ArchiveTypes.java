/*
 * Archive type names; ALL gathers every defined name, here only DATABASE.
 */
package iaik.pki.store.revocation.archive;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface ArchiveTypes
{
	public final String DATABASE = "database";
	public final Set ALL = new HashSet(Arrays.asList(new String[]{DATABASE}));
}
