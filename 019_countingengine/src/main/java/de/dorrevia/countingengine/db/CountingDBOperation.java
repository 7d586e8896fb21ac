package de.dorrevia.countingengine.db;

import de.dorrevia.countingengine.Counter;
import de.dorrevia.countingengine.encryption.CountingAESEncryption;
import de.dorrevia.countingengine.encryption.CountingHasher;
import de.dorrevia.countingengine.exceptions.CountingAESException;
import de.dorrevia.countingengine.exceptions.CountingDBException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for operation on the database side
 * After possible DB exception, it's logged and re-thrown
 *
 */
public class CountingDBOperation {

	private static final String SELECT_QUERY = "select DATEOFFORMATING, LASTTIMEFORMATTED, DESTINATION, PAGES, DOCUMENTS from ";
	private static final String SELECT_ERROR = "Error when selecting rows from database";
	private static final Log LOG = LogFactory.getLog(CountingDBOperation.class);
	/**
	 * The AES key is generated once when this class loads, so a checksum written here can be
	 * decrypted only while the same loaded class and key remain in memory.
	 */
	private static CountingAESEncryption mAES = new CountingAESEncryption();

	private CountingDBOperation() {}

	/**
	 * Loads entries from the specified dates
	 * @param datesFromEntries	dates, format as YYYY-MM-DD
	 * @param dbConnection		DB connection
	 * @param schema			DB schema
	 * @return	Map <Date, Map<Destination, Counter>>
	 * @throws CountingDBException
	 */
	public static Map<String, Map<String, Counter>> getEntriesByDates(String[] datesFromEntries, Connection dbConnection, String schema) throws CountingDBException {
		// Builds one placeholder per date, for three dates "where DATEOFFORMATING = ? or
		// DATEOFFORMATING = ? or DATEOFFORMATING = ?". The first placeholder is always present, so
		// at least one date is required.
		StringBuilder query = new StringBuilder();
		query.append(SELECT_QUERY + schema + ".MXCSCOUNTING where DATEOFFORMATING = ?");
		for (int i = 1; i < datesFromEntries.length; i++) {
			query.append(" or DATEOFFORMATING = ?");
		}
		Map<String, Map<String, Counter>> selectedEntries = new HashMap<>();
		try (PreparedStatement prepared = dbConnection.prepareStatement(query.toString())) {
			for (int i=1; i <= datesFromEntries.length; i++) {
				// Date.valueOf needs a four-digit year as yyyy-[m]m-[d]d and throws
				// IllegalArgumentException otherwise, which the SQLException handler below does
				// not catch.
				prepared.setDate(i, Date.valueOf(datesFromEntries[i-1]));
			}
			try (ResultSet rs = prepared.executeQuery()) {
				while (rs.next()) {
					// Column indices follow SELECT_QUERY: 1 date, 2 last time formatted, 3
					// destination, 4 pages, 5 documents. Date.toString gives yyyy-mm-dd, the same
					// form as the input dates.
					String date = rs.getDate(1).toString();
					String destination = rs.getString(3);
					Timestamp timestamp = rs.getTimestamp(2);
					// getLong returns 0 for a SQL NULL, so missing counts are read as zero.
					Long pages = rs.getLong(4);
					Long documents = rs.getLong(5);
					Counter counter = new Counter(pages, documents, timestamp);
					selectedEntries.putIfAbsent(date, new ConcurrentHashMap<String, Counter>());
					// Several rows with the same date and destination are merged into one counter.
					// The first row is stored as is and later rows are added to it.
					if (selectedEntries.get(date).putIfAbsent(destination, counter) != null) {
						selectedEntries.get(date).compute(destination,
								(key, value) ->
								value.addPagesAndDocuments(
										counter.getPages(),
										counter.getLastTimeFormatted(),
										counter.getDocuments()));
					}
				}
			}
		} catch (SQLException e) {
			LOG.error(SELECT_ERROR, e);
			throw new CountingDBException(SELECT_ERROR, e);
		}
		return selectedEntries;
	}

	/**
	 * Inserts counting data for date and destination into the database
	 * @param date			date, format as YYYY-MM-DD
	 * @param destination	destination
	 * @param counter		counting data
	 * @param isChecksumEnabled if one wants to use checksums
	 * @param dbConnection	connection instance
	 * @param schema		database schema
	 * @throws SQLException
	 */
	public static void insertRow(String date, String destination, Counter counter, boolean isChecksumEnabled,
			Connection dbConnection, String schema) throws SQLException {
		// The checksum covers date, destination and the counter values exactly as stored. It is
		// the empty string when checksums are disabled.
		String checksum = createChecksum(counter.getFullString(date, destination), isChecksumEnabled);
		String query = "insert into " + schema + ".MXCSCOUNTING (" +
                "DATEOFFORMATING, " +
                "LASTTIMEFORMATTED, " +
                "DESTINATION, " +
                "PAGES, " +
                "DOCUMENTS, " +
				"LASTTIMEUPDATED, " +
                "CHECKSUM" +
                ") values (?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement prepared = dbConnection.prepareStatement(query)) {
			prepared.setDate(1, Date.valueOf(date));
	        prepared.setTimestamp(2, counter.getLastTimeFormatted());
	        prepared.setString(3, destination);
            prepared.setLong(4, counter.getPages());
            prepared.setLong(5, counter.getDocuments());
            prepared.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            prepared.setString(7, checksum);
			prepared.execute();
		} catch (SQLException e) {
			// Unlike the other methods, this logs at debug level and rethrows the raw
			// SQLException, leaving the caller to decide whether a failed insert is an error.
			LOG.debug("Error when inserting a row into the database: " +
					counter.getFullString(date, destination), e);
			throw e;
		}
	}

	/**
	 * Creates SHA hash of the countingData and encrypts it using AES
	 * @param countingData	data to be checksummed and encrypted
	 * @param isChecksumEnabled if one wants to create checksum
	 * @return String with Base64 of the encrypted SHA checksum.
	 * If {@code isChecksumEnabled} is false or encryption fails, empty String is returned
	 */
	private static String createChecksum(String countingData, boolean isChecksumEnabled) {
		String checksum;
		// Encryption failures are swallowed here, so a row is still written, only with an empty
		// checksum.
		if (isChecksumEnabled) {
			try {
				checksum = mAES.encrypt(CountingHasher.getSHA(countingData));
			} catch (CountingAESException e) {
				checksum = "";
			}
		} else {
			checksum = "";
		}
		return checksum;
	}

	/**
	 * Updates row in the database defined by date and destination
	 * 
	 * @param date					date, can be defined by YYYY-MM-DD string
	 * @param destination			MXC destination
	 * @param counter				counted values
	 * @param counterInDatabase		counted values in the database
	 * @param isChecksumEnabled if one wants to use checksums
	 * @param dbConnection			DB connection
	 * @param schema				DB schema
	 * @return  number of updated rows
	 * @throws CountingDBException 
	 */
	public static int updateRow(String date, String destination, Counter counter, Counter counterInDatabase,
			boolean isChecksumEnabled, Connection dbConnection, String schema) throws CountingDBException {
		// The stored row is replaced by the sum of both counters, for example 5 new pages plus 10
		// stored pages gives 15.
		Long updatedPages = counter.getPages() + counterInDatabase.getPages();
		Long updatedDocuments = counter.getDocuments() + counterInDatabase.getDocuments();
		// Keeps the later of the two timestamps. On equal timestamps the database value is used.
		Timestamp lastTimeFormatted = counter.getLastTimeFormatted().after(counterInDatabase.getLastTimeFormatted()) ?
				counter.getLastTimeFormatted() :
				counterInDatabase.getLastTimeFormatted();
		// The checksum is computed over the merged values that will be stored, not over either
		// input counter.
		String checksum = createChecksum(new Counter(updatedPages, updatedDocuments, lastTimeFormatted).getFullString(date, destination), isChecksumEnabled);
		String query = "update " +
					schema + ".MXCSCOUNTING set " +
					"LASTTIMEFORMATTED = ?, " +
	                "PAGES = ?, " +
	                "DOCUMENTS = ?, " +
					"LASTTIMEUPDATED = ?, " +
	                "CHECKSUM = ? " +
	                "where DATEOFFORMATING = ? and " +
	                "DESTINATION = ? and " +
	                "PAGES = ? and " +
					"DOCUMENTS = ?";
		try (PreparedStatement prepared = dbConnection.prepareStatement(query)) {
	        prepared.setTimestamp(1, lastTimeFormatted);
            prepared.setLong(2, updatedPages);
            prepared.setLong(3, updatedDocuments);
            prepared.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            prepared.setString(5, checksum);
            prepared.setDate(6, Date.valueOf(date));
            prepared.setString(7, destination);
            prepared.setLong(8, counterInDatabase.getPages());
            prepared.setLong(9, counterInDatabase.getDocuments());
			return prepared.executeUpdate();
		} catch (SQLException e) {
			String error = "Error when updating a row into the database: " + counter.getFullString(date, destination);
			LOG.error(error, e);
			throw new CountingDBException(error, e);
		}
	}

	/**
	 * Returns all data from MXCSCOUNTING
	 * @param schema				DB schema
	 * @param dbConnection			DB connection
	 * @return	Map <Date, Map<Destination, Counter>>
	 * @throws CountingDBException
	 */
	public static Map<Date, Map<String,Counter>> getAllRecords(String schema, Connection dbConnection) throws CountingDBException {
		// Reads the whole table without a filter, and the result is keyed by java.sql.Date rather
		// than by string.
		String query = SELECT_QUERY + schema + ".MXCSCOUNTING";
		Map<Date, Map<String,Counter>> selectedEntries = new HashMap<>();
		try (PreparedStatement prepared = dbConnection.prepareStatement(query);
				ResultSet rs = prepared.executeQuery()) {
			while (rs.next()) {
				Date date = rs.getDate(1);
				String destination = rs.getString(3);
				Timestamp timestamp = rs.getTimestamp(2);
				Long pages = rs.getLong(4);
				Long documents = rs.getLong(5);
				Counter counter = new Counter(pages, documents, timestamp);
				selectedEntries.putIfAbsent(date, new ConcurrentHashMap<>());
				if (selectedEntries.get(date).putIfAbsent(destination, counter) != null) {
					selectedEntries.get(date).compute(destination,
							(key, value) ->
							value.addPagesAndDocuments(
									counter.getPages(),
									counter.getLastTimeFormatted(),
									counter.getDocuments()));
				}
			}
		} catch (SQLException e) {
			LOG.error(SELECT_ERROR, e);
			throw new CountingDBException(SELECT_ERROR, e);
		}
		return selectedEntries;
	}
	
	/**
	 * Returns all records in MXCSCOUNTING for specified Year and destination
	 * @param year					input year
	 * @param destination			MXC Destination
	 * @param schema				DB schema
	 * @param dbConnection			DB connection
	 * @return	Map <Date, Map<Destination, Counter>>
	 * @throws CountingDBException
	 */
	public static Map<Date, Map<String,Counter>> getRecordsForYear(int year, String destination, String schema, Connection dbConnection) throws CountingDBException {
		// Covers January 1 through December 31 inclusive, because the range query compares with >=
		// and <=. The year must have four digits for Date.valueOf to parse it.
		String from = year + "-01-01";
		String to = year + "-12-31";
		return getRecordsForDateRange(from, to, destination, schema, dbConnection);
	}

	/**
	 * Loads destinations from the database
	 * @param schema			DB schema
	 * @param dbConnection		DB connection
	 * @return	distinct list of destinations
	 * @throws CountingDBException
	 */
	public static List<String> getDestinations(String schema, Connection dbConnection) throws CountingDBException {
		ArrayList<String> result = new ArrayList<>();
		// Destinations come back distinct and sorted in the database's collation order.
		try (PreparedStatement prepared = dbConnection.prepareStatement("select distinct DESTINATION from " + schema + ".MXCSCOUNTING order by DESTINATION");
				ResultSet rs = prepared.executeQuery()) {
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (SQLException e) {
			LOG.error(e.toString(), e);
			throw new CountingDBException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns all rows between 'from' and 'to' in database, optionally filtered by destination
	 * @param from				from date (in format yyyy-MM-dd)
	 * @param to				to date (in format yyyy-MM-dd)
	 * @param destination		if a specific destination should be selected, null is none
	 * @param schema			DB schema
	 * @param dbConnection		DB connection
	 * @return	Map <Date, Map<Destination, Counter>>
	 * @throws CountingDBException
	 */
	public static Map<Date, Map<String, Counter>> getRecordsForDateRange(String from, String to, String destination,
			String schema, Connection dbConnection) throws CountingDBException {
		// Both bounds are inclusive. A malformed date string throws IllegalArgumentException
		// before any query runs.
		Date dateFrom = Date.valueOf(from);
		Date dateTo = Date.valueOf(to);
		StringBuilder query = new StringBuilder();
		query.append(SELECT_QUERY + schema + ".MXCSCOUNTING where DATEOFFORMATING >= ? and DATEOFFORMATING <= ?");
		// With a null destination, all destinations in the range are returned and only two
		// parameters are bound.
		if (destination != null) {
			query.append(" and DESTINATION = ?");
		}
		Map<Date, Map<String, Counter>> selectedEntries = new HashMap<>();
		try (PreparedStatement prepared = dbConnection.prepareStatement(query.toString())) {
			prepared.setDate(1, dateFrom);
			prepared.setDate(2, dateTo);
			if (destination != null) {
				prepared.setString(3, destination);
			}
			try (ResultSet rs = prepared.executeQuery()) {
				while (rs.next()) {
					Date date = rs.getDate(1);
					String destinationFromDatabase = rs.getString(3);
					Timestamp timestamp = rs.getTimestamp(2);
					Long pages = rs.getLong(4);
					Long documents = rs.getLong(5);
					Counter counter = new Counter(pages, documents, timestamp);
					selectedEntries.putIfAbsent(date, new ConcurrentHashMap<String, Counter>());
					if (selectedEntries.get(date).putIfAbsent(destinationFromDatabase, counter) != null) {
						// Duplicate date and destination rows are summed, as in getEntriesByDates.
						selectedEntries.get(date).compute(destinationFromDatabase, (key, value) -> value.addPagesAndDocuments(counter));
					}
				}
			}
		} catch (SQLException e) {
			LOG.error(SELECT_ERROR, e);
			throw new CountingDBException(SELECT_ERROR, e);
		}
		return selectedEntries;
	}
}
