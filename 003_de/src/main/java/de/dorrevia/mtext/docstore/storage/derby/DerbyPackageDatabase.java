/*
 * Derby-backed package store that draws ids from two identity tables, stores package content as
 * BLOB rows and compacts its tables. Folder ids and active package version numbers share the
 * counter in MXCSINSFOLID, while package group ids and reserved package id blocks share the one in
 * MXCSINSTPKGID. Each id comes from DerbyDatabase.getNextIdentityValue on the prefixed table name.
 * storeContentDBSpecific inserts one row per package and requires exactly one updated record.
 * compressDatabase runs SYSCS_COMPRESS_TABLE over a fixed table list, and SQL errors go to
 * inherited handlers.
 */
package de.dorrevia.mtext.docstore.storage.derby;

import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.DatabaseConnection;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.PackageDatabase;
import de.dorrevia.mtext.docstore.storage.PowerfulPackageDatabase;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.util.debug.ILogger;
import de.dorrevia.mtext.util.gui.IProgressBar;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.ZipException;

import javax.sql.DataSource;

/**
 * Derby implementation of the PackageDatabase.
 *
 */
public class DerbyPackageDatabase extends PowerfulPackageDatabase implements PackageDatabase {

	// table names for package IDs
	private static String FOLDER_IDS_TABLE_NAME = "MXCSINSFOLID";
	private static String PACKAGE_IDS_TABLE_NAME = "MXCSINSTPKGID";

	/**
	 * Package-private constructor to avoid instantiation outside of same package.
	 * @param connection a configured DatabaseConnection.
	 */
	DerbyPackageDatabase(DatabaseConnection connection, ILogger log) {
		super(connection, log);
	}

	/**
	 * Package-private constructor to avoid instantiation outside of same package.
	 * @param dataSource a configured JDBC data source
	 */
	DerbyPackageDatabase(DataSource dataSource, ILogger log) {
		super(dataSource, log);
	}

	/**
	 * The table name gets the database prefix before the identity lookup, so each prefixed store
	 * keeps its own counters.
	 */
	private long generateNewId(String tableName) throws SeriousStorageException {
		try {
			return DerbyDatabase.getNextIdentityValue(this, getDatabasePrefix() + tableName);
		}
		catch (SQLException except) {
			// -1 is returned only if handleSeriousSQLException returns normally instead of
			// throwing.
			handleSeriousSQLException(except);
			return -1L;
		}
	}

	@Override
	public long generateNewActivePackageVersionNr() throws SeriousStorageException {
		// a single ID counter is used for both version numbers and folder IDs
		return generateNewId(FOLDER_IDS_TABLE_NAME);
	}

	@Override
	public long generateNewFolderId() throws SeriousStorageException {
		// a single ID counter is used for both version numbers and folder IDs
		return generateNewId(FOLDER_IDS_TABLE_NAME);
	}

	@Override
	public long getNextPackageGroupId() throws SeriousStorageException {
		return generateNewId(PACKAGE_IDS_TABLE_NAME);
	}

	@Override
	public long getNumberOfReservedIds() throws SeriousStorageException {
		// Fixed block size: each value returned by reserveNewPackageIds stands for this many
		// package ids.
		return 50L;
	}

	@Override
	public long reserveNewPackageIds() throws SeriousStorageException {
		// each ID reserves the number of IDs retrieved by getNumberOfReservedIds() above
		return generateNewId(PACKAGE_IDS_TABLE_NAME);
	}

	@Override
	protected boolean shouldRetryStatement(SQLException except) {
		// we never retry a statement in Derby
		return false;
	}

	@Override
	protected CommonDatabase.SQLExceptionType getExceptionType(SQLException e) {
		return DerbyDatabase.getExceptionType(e);
	}

	@Override
	@SuppressFBWarnings({ "SQL", "SECSQLIJDBC" })
	protected void storeContentDBSpecific(long packageId, InputStream input, Compression compress, int attemptNumber)
			throws IOException, ZipException, SQLException, SeriousStorageException {
		PreparedStatement prepared = this.getJDBConnection().prepareStatement(
				"insert into " + this.getEmptyString(attemptNumber) + this.getDatabasePrefix() + "MXCSINSTBLOBS     " +
				"(IPBIDENT,      IPBCOMPRESSION,      IPBDATA)   values (?, ?, ?) ");
		try {
			prepared.setLong(1,  packageId);
			prepared.setInt(2, compress.getFlag());
			// A null stream stores a NULL BLOB rather than an empty one; otherwise the length
			// passed is what available() reports at this moment.
			if (input == null) {
				prepared.setNull(3, Types.BLOB);
			}
			else {
				prepared.setBinaryStream(3, input, input.available());
			}

			int result = prepared.executeUpdate();
			// Exactly one inserted row is expected; zero, or more than one, is reported as a
			// SeriousStorageException.
			if (result != 1) {
				throw new SeriousStorageException("Insertion of package content failed (" + result + " records updated).");
			} // if
		}
		finally {
			prepared.close();
		}
	}

    /**
     * The tables are compressed in this order, and their count sets the progress range, so seven
     * tables give seven steps.
     */
    private static final String[] TABLES = {
        "MXCSInstFolders",
        "MXCSInstPckgs",
        "MXCSInstBlobs",
        "MXCSPackageGroups",
        
        "MXCSINSFOLID",
        "MXCSINSTPKGID",
    	"MXCSDERBYPKGSCHEMAVERSION"
    };

	public void compressDatabase(IProgressBar progress) throws NotAllowedException, SeriousStorageException
    {
    	if (progress != null) {
    		progress.setProgressRange(0, TABLES.length);
    		progress.reset();
    	}

		// execute compress table command
		String sqlstmt = "call SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, 0)";
		Connection jdbConnection = this.getJDBConnection();
		CallableStatement cs;
		try {
		    cs = jdbConnection.prepareCall(sqlstmt);
		}
		catch (SQLException e) {
			this.handleSQLExceptionCarefully( e );
			return;
		}

        try
        {
			// Names are upper-cased because Derby stores unquoted identifiers in upper case and
			// the system procedure matches the names as given.
			cs.setString( 1, this.getDatabaseSchema().toUpperCase() );
            // The same prepared call is reused for every table; only the table name parameter
            // changes between executions.
            for (String table : TABLES)
            {
            	cs.setString(2, table.toUpperCase());
			    cs.execute();
				if (progress != null) {
					progress.progress(1);
				}
			}
        }
		catch (SQLException e) {
			this.handleSQLExceptionCarefully( e );
			return;
		}
	    finally {
			try {
				// A failure while closing the statement goes to the same careful handler as an
				// execution failure.
				cs.close();
			} catch (SQLException e) {
				this.handleSQLExceptionCarefully( e );
				return;
			}
	    }
	}

}
