/*
 * The CRL archive through PKIFactory and a PKIModule, on PostgreSQL (the table made by
 * PostgreSQLDBArchive) and on MariaDB (a jdbc:mariadb: URL, the table made by the shipped schema
 * file): the CRL is written on download and read back when a later download fails; an archive
 * whose statements fail closes its connections.
 */
package iaik.pki.store.revocation.archive.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.revocation.RevocationFixture;
import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.revocation.archive.ArchiveException;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * Archive written and read back on PostgreSQL and MariaDB.
 */
public class DataBaseArchiveTest {

  private static final String POSTGRESQL = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";

  private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/test?user=root";

  @Rule
  public final RevocationFixture f_ = new RevocationFixture();

  @Test
  public void archiveOnPostgreSQL() throws Exception {
    writtenAndReadBack(POSTGRESQL);
  }

  @Test
  public void archiveOnMariaDB() throws Exception {
    InputStream in = getClass().getResourceAsStream("crl_table.sql");
    String sql = new String(in.readAllBytes(), "UTF-8").replaceAll("(?m)^--.*$", "").trim();
    in.close();
    Connection con = DriverManager.getConnection(MARIADB);
    try {
      Statement st = con.createStatement();
      st.execute(sql.substring(0, sql.lastIndexOf(';')));
      st.close();
    } finally {
      con.close();
    }
    writtenAndReadBack(MARIADB);
  }

  @Test
  public void failedStatementsCloseTheConnection() throws Exception {
    // a URL without a database: the statements fail when the server prepares them (on setting
    // up) or when they run (on reading)
    String[] urls = { "jdbc:mariadb://127.0.0.1:3306/?user=root&useServerPrepStmts=true",
        "jdbc:mariadb://127.0.0.1:3306/?user=root" };
    for (int i = 0; i < urls.length; i++) {
      final List connections = new ArrayList();
      DataBaseArchive archive = new DataBaseArchive(
          new DefaultDataBaseParameters("archive", urls[i], false), true, null) {
        protected void createTables(Connection con) {
          connections.add(con);
        }
      };
      try {
        archive.get("crl", "http://127.0.0.1/ca.crl", new Date(), new Date(0), null);
        fail("no error");
      } catch (ArchiveException e) {
        // expected
      }
      for (int j = 0; j < connections.size(); j++) {
        assertTrue(urls[i], ((Connection) connections.get(j)).isClosed());
      }
    }
  }

  private void writtenAndReadBack(String jdbcUrl) throws Exception {
    String dp = f_.peer_.url("/ca-" + System.nanoTime() + ".crl");
    X509Certificate revoked = f_.cert("Revoked", dp, null);
    f_.peer_.content_.put(dp.substring(dp.lastIndexOf('/')), f_.crl(new X509Certificate[] { revoked }));
    DefaultPKIConfiguration cfg = f_.config();
    cfg.setArchive("database", new DefaultDataBaseParameters("archive", jdbcUrl, false));
    cfg.setDoArchiveAll(true);
    Connection con = DriverManager.getConnection(jdbcUrl);
    try {
      assertEquals("Invalid", RevocationFixture.status(f_.module(cfg, new String[] { "crl" }),
          revoked));
      assertEquals(1, rows(con, "SELECT COUNT(*) FROM crl_table WHERE uri = ?", dp));
      // a new configuration has an empty cache; the download fails (404), the archive answers
      f_.peer_.content_.clear();
      assertEquals("Invalid", RevocationFixture.status(f_.module(cfg, new String[] { "crl" }),
          revoked));
      assertEquals(2, f_.peer_.requests_.get());
    } finally {
      rows(con, "DELETE FROM crl_table WHERE uri = ?", dp);
      con.close();
    }
  }

  /** Runs the statement with the URI; the count of a query, else the update count. */
  private static int rows(Connection con, String sql, String uri) throws Exception {
    PreparedStatement ps = con.prepareStatement(sql);
    try {
      ps.setString(1, uri);
      if (!ps.execute()) {
        return ps.getUpdateCount();
      }
      ResultSet rs = ps.getResultSet();
      rs.next();
      return rs.getInt(1);
    } finally {
      ps.close();
    }
  }
}
