-- The table of the CRL archive (iaik.pki.store.revocation.archive.db.DataBaseArchive) on MariaDB,
-- for an archive configured with a jdbc:mariadb: URL, which does not create its table itself.
-- Apply it once to the archive's database, e.g.: mariadb <database> < crl_table.sql
CREATE TABLE IF NOT EXISTS crl_table (
  uri TEXT NOT NULL,
  uri_hash CHAR(40) NOT NULL,
  crl_date TIMESTAMP NOT NULL,
  crl LONGBLOB,
  PRIMARY KEY (uri_hash, crl_date)
);
