/*
 * Reads the names that certificate extensions give as GeneralNames.
 */
package iaik.pki.utils;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;

/**
 * Certificate helpers.
 */
public class CertUtil {

  /**
   * Returns the first URI of the given names.
   *
   * @param names the general names, may be <code>null</code>
   * @return the first uniformResourceIdentifier, or <code>null</code> if there is none
   */
  public static String getURL (GeneralNames names) {
    GeneralName[] uris = (names == null) ? null : names.getNames (GeneralName.uniformResourceIdentifier);
    return (uris == null || uris.length == 0) ? null : (String) uris[0].getName ();
  }

  /**
   * Returns the first directory name of the given names.
   *
   * @param names the general names, may be <code>null</code>
   * @return the first directoryName, or <code>null</code> if there is none
   */
  public static Name getName (GeneralNames names) {
    GeneralName[] dirNames = (names == null) ? null : names.getNames (GeneralName.directoryName);
    return (dirNames == null || dirNames.length == 0) ? null : (Name) dirNames[0].getName ();
  }
}
