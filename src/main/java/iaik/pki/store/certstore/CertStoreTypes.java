package iaik.pki.store.certstore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * types of predefined CertStore implementations.
 */
public interface CertStoreTypes {

  /**
   * a database based certstore.
   */
  public final static String DATABASE = "db";

  /**
   * a directory that contains path & filename.
   */
  public final static String DIRECTORY = "directory";

  /**
   * an LDAP based certstore.
   */
  public final static String LDAP = "ldap";

  /**
   * a certstore held in memory.
   */
  public final static String MEMORY = "memory";

  /**
   * a DB2 database based certstore.
   */
  public final static String DB2 = "db2";

  /**
   * a directory based certstore with an index.
   */
  public final static String INDEXED_DIRECTORY = "indexeddirectory";
  
  /**
   * all certstore types.
   */
  public final static Set ALL = new HashSet(Arrays.asList(new String[] {LDAP, DIRECTORY, DATABASE, MEMORY,
      DB2,INDEXED_DIRECTORY}));

}
