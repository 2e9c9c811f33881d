/*
 * Creates the four certificate store tables on a PostgreSQL database when they are absent, looking
 * each name up in pg_class before issuing its CREATE TABLE. The main table is handled first
 * because the other three declare foreign keys on its id column, so that order must be kept. Each
 * table is checked on its own, so a schema that exists only in part is completed, and tables that
 * already exist are left as they are with only a debug log entry.
 */
package iaik.pki.store.db2;

import iaik.logging.TransactionId;
import iaik.pki.store.utils.DBConnectionHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PostgreSQLHandler extends DefaultDB2Handler {

	public PostgreSQLHandler( String jdbcUrl, TransactionId tid ){
		super( jdbcUrl, tid );
	}

	protected void createTables( TransactionId tid ) throws SQLException {
		getDBConnection(tid);
		
		// When dbConnection_ is still null after getDBConnection, an error is logged and the
		// method returns without creating any table and without throwing.
		if( dbConnection_ == null ){
			DBConnectionHandler.log_.error( tid, "Cannot establish database connection to: " + jdbcUrl_, null );
			return;
		}
		
		Statement stmt = dbConnection_.createStatement();
		try {
			ResultSet rs = null;
			// The table name is placed between these two parts to form the lookup select relname from
			// pg_class where relname='<name>'; any returned row means a relation of that name exists,
			// and its creation is skipped.
			String preExists = "select relname from pg_class where relname='", postExists = "'";
		
			String query = preExists + TABLE_NAMES[0] + postExists;
			rs = stmt.executeQuery( query );
			// No row from pg_class means the table is missing and is created now.
			if( !rs.next() ){
				DBConnectionHandler.log_.info( tid, "Creating new table: " + TABLE_NAMES[0], null );
			
				//create main table
				StringBuffer sb = new StringBuffer( "CREATE TABLE " );
				sb.append( TABLE_NAMES[0] );
				sb.append( " (" );
				sb.append( COLUMN_NAMES[0][0] );	//id column
				// This id column is the primary key that the foreign keys of the other three tables
				// point to.
				sb.append( " CHAR(40) NOT NULL PRIMARY KEY, " );
				sb.append( COLUMN_NAMES[0][1] );	//certificate column
				sb.append( " BYTEA NOT NULL, " );
				sb.append( COLUMN_NAMES[0][2] );	//creation time column
				sb.append( " TIMESTAMP(6) NOT NULL)" );
				stmt.execute( sb.toString() );
			}else{
				DBConnectionHandler.log_.debug( tid, "Table " + TABLE_NAMES[0] + " already existing", null );
			}

			query = preExists + TABLE_NAMES[1] + postExists;
			rs = stmt.executeQuery( query );
			if( !rs.next() ){
				DBConnectionHandler.log_.info( tid, "Creating new table: " + TABLE_NAMES[1], null );
			
				//create subject dn table
				StringBuffer sb = new StringBuffer( "CREATE TABLE " );
				sb.append( TABLE_NAMES[1] );
				sb.append( " ( " );
				sb.append( COLUMN_NAMES[1][0] );	//subject dn column
				sb.append( " CHAR(40) NOT NULL, " );
				sb.append( COLUMN_NAMES[1][1] );	//id column
				// The foreign key makes every id stored here exist in the main table first.
				sb.append( " CHAR(40) NOT NULL REFERENCES " );
				sb.append( TABLE_NAMES[0] );
				sb.append( " ( " );
				sb.append( COLUMN_NAMES[0][0] );
				// The composite key of subject DN and id lets one DN map to several certificates and
				// one certificate appear under several DNs, but forbids the same pair twice.
				sb.append( " ), PRIMARY KEY ( " );
				sb.append( COLUMN_NAMES[1][0] );
				sb.append( " , " );
				sb.append( COLUMN_NAMES[1][1] );
				sb.append( " ))" );
				stmt.execute( sb.toString() );

				//build an index on the subject DN column
				sb = new StringBuffer();
				// The index is built only in the same pass that creates the table; if the table
				// already existed, no index is created or checked here.
				sb.append( "CREATE INDEX Subject_DN_Index on " );
				sb.append( TABLE_NAMES[1] );
				sb.append( " (" );
				sb.append( COLUMN_NAMES[1][0] );
				sb.append( ")" );
				stmt.execute( sb.toString() );
			}else{
				DBConnectionHandler.log_.debug( tid, "Table " + TABLE_NAMES[1] + " already existing", null );
			}
		
			query = preExists + TABLE_NAMES[2] + postExists;
			rs = stmt.executeQuery( query );
			if( !rs.next() ){
				DBConnectionHandler.log_.info( tid, "Creating new table: " + TABLE_NAMES[2], null );
			
				//create certificate extension table with support for blacklist information
				StringBuffer sb = new StringBuffer( "CREATE TABLE " );
				sb.append( TABLE_NAMES[2] );
				sb.append( " ( " );
				sb.append( COLUMN_NAMES[2][0] );	//id column
				sb.append( " CHAR(40) NOT NULL, " );
				sb.append( COLUMN_NAMES[2][1] );	//blacklist column
				sb.append( " TEXT NOT NULL, " );
				sb.append( COLUMN_NAMES[2][2] );	//authority key column
				// The third column, not the first, carries the foreign key to the main table's id, and
				// the primary key pairs the first and third columns.
				sb.append( " CHAR(40) NOT NULL REFERENCES " );
				sb.append( TABLE_NAMES[0] );
				sb.append( " ( " );
				sb.append( COLUMN_NAMES[0][0] );
				sb.append( " ), PRIMARY KEY ( " );
				sb.append( COLUMN_NAMES[2][0] );
				sb.append( " , " );
				sb.append( COLUMN_NAMES[2][2] );
				sb.append( " ))" );
				stmt.execute( sb.toString() );
			}else{
				DBConnectionHandler.log_.debug( tid, "Table " + TABLE_NAMES[2] + " already existing", null );
			}

			query = preExists + TABLE_NAMES[3] + postExists;
			rs = stmt.executeQuery( query );
			if( !rs.next() ){
				DBConnectionHandler.log_.info( tid, "Creating new table: " + TABLE_NAMES[3], null );
			
				//create auxilliary table
				StringBuffer sb = new StringBuffer( "CREATE TABLE " );
				sb.append( TABLE_NAMES[3] );
				sb.append( " ( " );
				sb.append( COLUMN_NAMES[3][0] );	//id column
				sb.append( " CHAR(40) NOT NULL REFERENCES " );
				sb.append( TABLE_NAMES[0] );
				sb.append( " ( " );
				sb.append( COLUMN_NAMES[0][0] );
				sb.append( " ) , " );
				sb.append( COLUMN_NAMES[3][1] );
				// Because the primary key covers both columns, one main-table id can have several rows
				// here, one per distinct integer value.
				sb.append( " INTEGER NOT NULL, " );
				sb.append( " PRIMARY KEY ( " );
				sb.append( COLUMN_NAMES[3][0] );
				sb.append( " , " );
				sb.append( COLUMN_NAMES[3][1] );
				sb.append( " ))" );
				stmt.execute( sb.toString() );
			}else{
				DBConnectionHandler.log_.debug( tid, "Table " + TABLE_NAMES[3] + " already existing", null );
			}
		} finally {
			// Closing the statement closes its result sets too.
			stmt.close();
		}
	}
}
