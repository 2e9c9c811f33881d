/*
 * Tests of configuration files: one of each cert store type, an archive, archived revocation
 * sources, the common settings, DB drivers and properties, read from XML and from plain files
 * through ConfigurationFactory and then used by PKIFactory.configure; a loader of one's own; files
 * that break the schema or the format.
 */
package iaik.pki.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.PKIConfiguration;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.SimplePKI;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.db.DBCertStoreParameters;
import iaik.pki.store.certstore.directory.DirectoryCertStoreParameters;
import iaik.pki.store.certstore.ldap.LDAPCertStoreParameters;
import iaik.pki.store.revocation.archive.db.DataBaseArchiveParameter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test loads one configuration file, checks what the loader reports, and then applies it;
 * every store id ends with run_.
 */
public class ConfigurationFileTest {

  /**
   * Database stores given as one URL must report it unchanged; stores given by their parts must
   * report this URL followed by "&password=", because their password part is empty.
   */
  static final String PG = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";

  static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

  /**
   * Added to the root element of every XML file so its elements are in the pki namespace.
   */
  static final String NS = " xmlns:pki=\"http://www.iaik.tugraz.at/namespace/pki/20041109#\"";

  /**
   * This URI and the OCSP URI below are only compared as strings by the archive revocation
   * settings; nothing is fetched from them.
   */
  static final String CRL_URI = "http://127.0.0.1/ca.crl";

  static final String OCSP_URI = "http://127.0.0.1/ocsp";

  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  /**
   * JUnit makes a new instance for each test, so each test gets a new suffix from System.nanoTime.
   */
  final String run_ = Long.toString(System.nanoTime());

  static File write(File dir, String name, String text) throws IOException {
    File f = new File(dir, name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /**
   * The type string picks the loader, as in "xml", "plain" or a registered loader's type; the
   * stream is closed even when parsing throws.
   */
  static PKIConfiguration loadConfiguration(String type, File f) throws Exception {
    try (InputStream in = new FileInputStream(f)) {
      return ConfigurationFactory.getPKIConfiguration(null, type, in);
    }
  }

  // ---------------------------------------------------------------------------

  /** The same configuration in both formats; a second database store given by its parts. */
  File configuration(String type) throws IOException {
    // The same path is written into both formats and compared in checkAndConfigure.
    String root = new File(tmp_.getRoot(), "certs").getPath();
    if ("xml".equals(type)) {
      // Any '&' in the URL is escaped as '&amp;' so the attribute stays well-formed XML; the
      // second DBDriver names a class that does not exist, and the test still expects the file to
      // load and configure.
      return write(tmp_.getRoot(), "pki.xml", XML_HEAD + "<pki:PKIConfiguration" + NS + ">\n"
        + " <pki:LDAPCertStore id='ldap-" + run_ + "' host='127.0.0.1' basedn='o=Test,c=AT' readonly='true'/>\n"
        + " <pki:DirectoryCertStore id='dir-" + run_ + "' rootdir='" + root + "' createnew='true' readonly='false'/>\n"
        + " <pki:MemoryCertStore id='mem-" + run_ + "'/>\n"
        + " <pki:DataBaseCertStore id='db1-" + run_ + "'><pki:JDBCUrl value='" + PG.replace("&", "&amp;") + "'/></pki:DataBaseCertStore>\n"
        + " <pki:DataBaseCertStore id='db2-" + run_ + "' readonly='true'>" + xmlParts() + "</pki:DataBaseCertStore>\n"
        + " <pki:DataBaseArchive id='arch-" + run_ + "'>" + xmlParts() + "</pki:DataBaseArchive>\n"
        + " <pki:ArchiveRevocationSource type='crl' uri='" + CRL_URI + "'/>\n"
        + " <pki:ArchiveRevocationSource type='ocsp' uri='" + OCSP_URI + "'/>\n"
        + " <pki:Common>\n"
        + "  <pki:ChainingMode value='chain'/>\n"
        + "  <pki:Timeout value='5000'/>\n"
        + "  <pki:DBDriver value='org.postgresql.Driver'/>\n"
        + "  <pki:DBDriver value='no.such.Driver'/>\n"
        + "  <pki:Property name='DirectoryNameFormatter.CacheSize' value='10'/>\n"
        + " </pki:Common>\n"
        + "</pki:PKIConfiguration>\n");
    }
    // The memory store is the third section in this file, but plainConfiguration expects it last
    // in the reported order.
    return write(tmp_.getRoot(), "pki.cfg", "# plain configuration\n"
      + "[LDAPCertStore]\nid=ldap-" + run_ + "\nhost=127.0.0.1\nbasedn=o=Test,c=AT\nreadonly=true\n"
      + "[DirectoryCertStore]\nid=dir-" + run_ + "\nrootdir=" + root + "\ncreatenew=true\nreadonly=false\n"
      + "[MemoryCertStore]\nid=mem-" + run_ + "\n"
      + "[DataBaseCertStore]\nid=db1-" + run_ + "\nreadonly=false\njdbcurl=" + PG + "\n"
      + "[DataBaseCertStore]\nid=db2-" + run_ + "\nreadonly=true\n" + plainParts()
      + "[DataBaseArchive]\nid=arch-" + run_ + "\nreadonly=false\n" + plainParts()
      + "[ArchiveRevocationSource]\ntype=crl\nuri=" + CRL_URI + "\n"
      + "[ArchiveRevocationSource]\ntype=ocsp\nuri=" + OCSP_URI + "\n"
      + "[Common]\nchainingMode=chain\ntimeout=5000\n"
      + "[DBDriver]\ndriver1=org.postgresql.Driver\ndriver2=no.such.Driver\n"
      + "[Properties]\nDirectoryNameFormatter.CacheSize=10\n");
  }

  /**
   * These parts match plainParts(); both must produce the URL in PG followed by "&password=".
   */
  static String xmlParts() {
    return "<pki:DBType value='postgresql'/><pki:Host value='127.0.0.1'/><pki:Port value='5432'/>"
      + "<pki:DataBase value='test'/><pki:User value='postgres'/><pki:Password value=''/>";
  }

  static String plainParts() {
    return "dbtype=postgresql\nhost=127.0.0.1\nport=5432\ndatabase=test\nuser=postgres\npassword=\n";
  }

  /** Checks what the loaded configuration reports, then configures the PKI with it. */
  void checkAndConfigure(PKIConfiguration cfg, String[] order) throws Exception {
    // Checks the count and that each id, in the given order, is the expected prefix plus run_.
    CertStoreParameters[] p = cfg.getCertStoreConfiguration().getParameters();
    assertEquals(order.length, p.length);
    for (int i = 0; i < p.length; i++) {
      assertEquals(order[i] + "-" + run_, p[i].getId());
    }
    // The casts rely on the LDAP store coming first and the directory store second in both
    // formats.
    LDAPCertStoreParameters ldap = (LDAPCertStoreParameters) p[0];
    assertEquals("ldap", ldap.getType());
    assertEquals("127.0.0.1", ldap.getHost());
    // No port is given in either file, so 389 is expected as the default.
    assertEquals(389, ldap.getPort());
    assertEquals("o=Test,c=AT", ldap.getBaseDN());
    assertTrue(ldap.isReadOnly());
    DirectoryCertStoreParameters dir = (DirectoryCertStoreParameters) p[1];
    assertEquals("directory", dir.getType());
    assertEquals(new File(tmp_.getRoot(), "certs").getPath(), dir.getRootDirectory());
    assertTrue(dir.createNew());
    assertFalse(dir.isReadOnly());
    // The remaining stores are told apart by their id prefix, because their order differs between
    // the two formats.
    for (int i = 2; i < p.length; i++) {
      if (p[i].getId().startsWith("mem-")) {
        assertEquals("memory", p[i].getType());
      } else {
        // each database store has its own URL
        DBCertStoreParameters db = (DBCertStoreParameters) p[i];
        assertEquals("db", db.getType());
        boolean parts = db.getId().startsWith("db2-");
        // For example, db2 must report the URL in PG followed by "&password=" and be read-only,
        // while db1 reports PG unchanged and is writeable.
        assertEquals(parts ? PG + "&password=" : PG, db.getJDBCUrl());
        assertEquals(parts, db.isReadOnly());
      }
    }
    assertEquals("database", cfg.getArchiveConfiguration().getType());
    assertEquals(PG + "&password=",
      ((DataBaseArchiveParameter) cfg.getArchiveConfiguration().getArchiveParameters()).getJDBCUrl());
    assertTrue(cfg.getRevocationConfiguration().archiveRevocationInfo("crl", CRL_URI));
    assertTrue(cfg.getRevocationConfiguration().archiveRevocationInfo("ocsp", OCSP_URI));
    // An OCSP source at the CRL URI must not match, so the check uses both type and URI.
    assertFalse(cfg.getRevocationConfiguration().archiveRevocationInfo("ocsp", CRL_URI));
    assertEquals("chain", cfg.getValidationConfiguration().getChainingMode(null));
    assertEquals(5000, cfg.getTimeout());
    // The property from the file is read back as 10; the default -1 would show it was never set.
    assertEquals(10, Configurator.getPKIPropertyAsInt("DirectoryNameFormatter.CacheSize", -1));

    PKIFactory.getInstance().configure(cfg, null);
    // the LDAP store is read-only, so the directory store is the first one to write to
    assertEquals("dir-" + run_, PKIFactory.getInstance().getCertInfoStore()
      .getWriteableCertStore(null).getParameters().getId());
  }

  @Test
  public void xmlConfiguration() throws Exception {
    checkAndConfigure(loadConfiguration("xml", configuration("xml")),
      new String[] {"ldap", "dir", "mem", "db1", "db2"});
  }

  @Test
  public void plainConfiguration() throws Exception {
    checkAndConfigure(loadConfiguration("plain", configuration("plain")),
      new String[] {"ldap", "dir", "db1", "db2", "mem"});
  }

  // ---------------------------------------------------------------------------

  /** A loader of one's own: its file holds the id of a memory cert store. */
  static class OneLineLoader implements ConfigLoader {
    public String getType() {
      return "one-line";
    }

    public PKIConfiguration getPKIConfiguration(TransactionId tid, InputStream in) throws ParserException {
      try {
        String id = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
        return new DefaultPKIConfiguration(new CertStoreParameters[] {
          new GenericCertStoreParameters(id, false, "memory")});
      } catch (IOException e) {
        // A read failure becomes a ParserException with its own unique id.
        throw new ParserException("Cannot read.", e, "OneLineLoader:0");
      }
    }
  }

  @Test
  public void registeredLoader() throws Exception {
    ConfigurationFactory.getInstance().registerConfigLoader(new OneLineLoader());
    // The SimplePKI constructor that takes a file and a type name reaches the loader registered
    // just above, and the factory's writeable store then carries the id from the file.
    new SimplePKI(null, write(tmp_.getRoot(), "pki.txt", "own-" + run_ + "\n"), "one-line");
    assertEquals("own-" + run_, PKIFactory.getInstance().getCertInfoStore()
      .getWriteableCertStore(null).getParameters().getId());
  }

  // ---------------------------------------------------------------------------

  static void assertParserException(String type, File f, boolean profile, String id) throws Exception {
    try (InputStream in = new FileInputStream(f)) {
      if (profile) {
        ConfigurationFactory.getPKIProfile(null, type, in);
      } else {
        ConfigurationFactory.getPKIConfiguration(null, type, in);
      }
      fail("loaded " + f.getName());
    } catch (ParserException e) {
      if (id != null) {
        assertEquals(f.getName(), id, e.getUniqueId());
      }
    }
  }

  @Test
  public void brokenFiles() throws Exception {
    File d = tmp_.getRoot();
    String cfg = XML_HEAD + "<pki:PKIConfiguration" + NS + ">";
    // the schema
    assertParserException("xml", write(d, "unknown.xml",
      cfg + "<pki:FileCertStore id='x'/></pki:PKIConfiguration>"), false, "AbstractXMLLoader:0");
    assertParserException("xml", write(d, "source.xml",
      cfg + "<pki:ArchiveRevocationSource type='ldap' uri='x'/></pki:PKIConfiguration>"), false, "AbstractXMLLoader:0");
    assertParserException("xml", write(d, "dbparts.xml", cfg + "<pki:DataBaseCertStore id='x'>"
      + "<pki:Host value='h'/></pki:DataBaseCertStore></pki:PKIConfiguration>"), false, "AbstractXMLLoader:0");
    assertParserException("xml", write(d, "notrust.xml", XML_HEAD + "<pki:PKIProfile" + NS + ">"
      + "<pki:Common><pki:RevocationChecking value='false'/></pki:Common></pki:PKIProfile>"), true, "AbstractXMLLoader:0");
    assertParserException("xml", write(d, "bad.xml", cfg + "<pki:MemoryCertStore id='x'>"), false, "AbstractXMLLoader:0");
    // valid by the schema, refused by the loader
    assertParserException("xml", write(d, "mode.xml", cfg
      + "<pki:Common><pki:ChainingMode value='tree'/></pki:Common></pki:PKIConfiguration>"), false, "XMLConfigLoader:0");
    // the plain format
    assertParserException("plain", write(d, "timeout.cfg", "[Common]\ntimeout=soon\n"), false, "PlainConfigFactory:2");
    assertParserException("plain", write(d, "noid.cfg", "[MemoryCertStore]\nname=x\n"), false, "PlainConfigFactory:0");
    // An unknown source type in the plain format; only the exception type is checked.
    assertParserException("plain", write(d, "source.cfg", "[ArchiveRevocationSource]\ntype=ldap\nuri=x\n"), false, null);
    assertParserException("plain", write(d, "notrust.cfg", "[Common]\nrevocationChecking=false\n"), true, "PlainFrofileLoader:0");
    assertParserException("plain", write(d, "hash.cfg", "[MemoryTrustStore]\nid=x\n[Common]\n"
      + "ocspRequestHashAlgorithm=NOPE\n"), true, "PlainProfileLoader:1");
    // a stream that fails after the first section
    InputStream failing = new SequenceInputStream(new ByteArrayInputStream("[MemoryTrustStore]\nid=x\n"
      .getBytes(StandardCharsets.UTF_8)), new InputStream() {
        public int read() throws IOException {
          throw new IOException("read failed");
        }
      });
    try {
      ConfigurationFactory.getPKIProfile(null, "plain", failing);
      fail("loaded a profile from a failing stream");
    } catch (ParserException e) {
      assertEquals("PlainReader:2", e.getUniqueId());
    }

    try {
      // Reuses the schema-breaking file from above; SimplePKI reports the loader's failure as a
      // PKIException with id "PKI:0".
      new SimplePKI(null, new File(d, "unknown.xml"), "xml");
      fail();
    } catch (PKIException e) {
      assertEquals("PKI:0", e.getUniqueId());
    }
  }
}
