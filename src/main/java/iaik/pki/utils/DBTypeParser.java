/*
 * Reads the kind of database from a JDBC URL, so that the stores and the archive can pick the
 * classes written for that database.
 */
package iaik.pki.utils;

/**
 * Parses JDBC URLs.
 */
public class DBTypeParser {

  /**
   * Returns the sub-protocol of a JDBC URL, the part between "jdbc:" and the next colon, such as
   * "mysql" or "postgresql".
   *
   * @param jdbcUrl the JDBC URL
   * @return the sub-protocol in lower case; an empty string if the URL has none
   */
  public static String parseJDBCUrl (String jdbcUrl) {
    if (jdbcUrl == null || !jdbcUrl.toLowerCase ().startsWith ("jdbc:")) {
      return "";
    }
    String rest = jdbcUrl.substring (5);
    int colon = rest.indexOf (':');
    return (colon < 0 ? rest : rest.substring (0, colon)).toLowerCase ();
  }
}
