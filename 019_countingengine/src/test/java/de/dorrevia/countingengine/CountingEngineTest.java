/*
 * Creates the counting table in an in-memory Derby database from the script beside
 * CountingDBOperation. It starts the CountingEngine singleton with a connection supplier and a
 * single-thread scheduled executor, then checks the rows that flushes leave behind. All tests
 * share one engine and one database, so each test uses its own destinations and dates. The
 * supplier can be switched to fail, so tests can check that counts buffered before a failed flush
 * are written by the next one.
 */
package de.dorrevia.countingengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.countingengine.db.CountingDBOperation;
import de.dorrevia.countingengine.db.CountingDBSupplier;
import de.dorrevia.countingengine.exceptions.CountingFlushException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pages and documents are buffered per day and destination and flushed into MXCSCOUNTING of an
 * embedded Derby database. The flush thresholds come from kwcontext.ini of the tests.
 */
class CountingEngineTest {

    /**
     * memory: keeps the database inside the JVM; create=true makes the first connection create it,
     * and later connections reuse it.
     */
    private static final String URL = "jdbc:derby:memory:counting;create=true";
    private static final String SCHEMA = "COUNTING";

    /**
     * Written by the test thread and read by the supplier, which may run on the executor thread
     * during threshold flushes, hence volatile.
     */
    private static volatile boolean sDatabaseDown;
    private static ScheduledExecutorService sExecutor;
    private static CountingEngine sEngine;

    @BeforeAll
    static void start() throws Exception {
        // Sends Derby's log to target; it has to be set before the first connection starts Derby.
        System.setProperty("derby.stream.error.file", "target/derby.log");
        try (Connection lConnection = DriverManager.getConnection(URL); Statement lStatement = lConnection.createStatement();
                InputStream lIn = CountingDBOperation.class.getResourceAsStream("MXCSCOUNTING.sql")) {
            lStatement.execute("CREATE SCHEMA " + SCHEMA);
            lStatement.execute("SET SCHEMA " + SCHEMA);
            // (?m) lets ^ and $ match at each line, so every comment line is blanked.
            final String lDDL = new String(lIn.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            // JDBC execute takes one statement without a terminator; everything from the last
            // semicolon on is dropped, so the script must hold a single statement.
            lStatement.execute(lDDL.substring(0, lDDL.lastIndexOf(';')));
        }
        sExecutor = Executors.newSingleThreadScheduledExecutor();
        // Each call opens a new connection unless sDatabaseDown simulates an outage.
        CountingEngine.init(new CountingDBSupplier() {
            @Override
            public Connection getConnection() throws SQLException {
                if (sDatabaseDown) {
                    throw new SQLException("database is down");
                }
                return DriverManager.getConnection(URL);
            }

            @Override
            public String getDBType() {
                return "derby";
            }

            @Override
            public String getDBSchema() {
                return SCHEMA;
            }
        }, sExecutor);
        sEngine = CountingEngine.getInstance();
    }

    @AfterAll
    static void stop() {
        // The engine stops while its executor still runs; shutdownNow then interrupts any task
        // that remains.
        sEngine.stop();
        sExecutor.shutdownNow();
    }

    /**
     * Timestamp.valueOf reads the text in the JVM's default time zone and gives epoch
     * milliseconds.
     */
    private static long time(final String pDateTime) {
        return Timestamp.valueOf(pDateTime).getTime();
    }

    private static Map<String, Counter> rows(final String pDate) throws Exception {
        try (Connection lConnection = DriverManager.getConnection(URL)) {
            // Rows are grouped by date, then by destination; a day missing from the result yields
            // an empty map.
            final Map<Date, Map<String, Counter>> lRows = CountingDBOperation.getRecordsForDateRange(pDate, pDate, null, SCHEMA, lConnection);
            return lRows.getOrDefault(Date.valueOf(pDate), Map.of());
        }
    }

    /**
     * Reads the stored checksum straight from the table, taking the first row for the destination;
     * each destination here is used on a single day.
     */
    private static String checksum(final String pDestination) throws Exception {
        try (Connection lConnection = DriverManager.getConnection(URL);
                PreparedStatement lStatement = lConnection.prepareStatement("select CHECKSUM from " + SCHEMA + ".MXCSCOUNTING where DESTINATION = ?")) {
            lStatement.setString(1, pDestination);
            try (ResultSet lResult = lStatement.executeQuery()) {
                lResult.next();
                return lResult.getString(1);
            }
        }
    }

    @Test
    void documentsAreCountedAndFlushed() throws Exception {
        // Two ACME documents on the same day add up to 3 + 4 = 7 pages and 2 documents.
        sEngine.onDocumentEnd("ACME", 3, time("2024-03-01 10:00:00"));
        sEngine.onDocumentEnd("ACME", 4, time("2024-03-01 11:00:00"));
        // An empty destination is stored under UNKNOWN.
        sEngine.onDocumentEnd("", 2, time("2024-03-01 12:00:00"));
        sEngine.flush();

        Map<String, Counter> lRows = rows("2024-03-01");
        assertEquals(7, lRows.get("ACME").getPages());
        assertEquals(2, lRows.get("ACME").getDocuments());
        assertEquals(2, lRows.get("UNKNOWN").getPages());
        final String lFirstChecksum = checksum("ACME");
        assertFalse(lFirstChecksum.isEmpty());

        // the next flush adds to the stored row
        sEngine.onDocumentEnd("ACME", 1, time("2024-03-01 13:00:00"));
        sEngine.flush();
        lRows = rows("2024-03-01");
        // The stored 7 pages plus 1 give 8, and the document count goes from 2 to 3.
        assertEquals(8, lRows.get("ACME").getPages());
        assertEquals(3, lRows.get("ACME").getDocuments());
        // The last time follows the newest document.
        assertEquals(Timestamp.valueOf("2024-03-01 13:00:00"), lRows.get("ACME").getLastTimeFormatted());
        // The checksum is recomputed for the changed row.
        assertFalse(checksum("ACME").isEmpty() || checksum("ACME").equals(lFirstChecksum));
    }

    @Test
    void countsOfAFailedFlushAreWrittenByTheNextOne() throws Exception {
        sEngine.onDocumentEnd("RETRY", 5, time("2024-03-02 10:00:00"));
        sDatabaseDown = true;
        try {
            assertThrows(CountingFlushException.class, sEngine::flush);
        } finally {
            // Reset in finally so that a failed assertion does not leave the database down for the
            // other tests.
            sDatabaseDown = false;
        }
        // Nothing reached the table for that day.
        assertEquals(Map.of(), rows("2024-03-02"));

        // The counts buffered before the failure are still held and are now written: 5 pages and 1
        // document.
        sEngine.flush();
        assertEquals(5, rows("2024-03-02").get("RETRY").getPages());
        assertEquals(1, rows("2024-03-02").get("RETRY").getDocuments());
    }

    @Test
    void countsOfSeveralDaysSurviveAFailedFlush() throws Exception {
        // Two days of one destination are buffered apart, and both must come back after the failed
        // flush.
        sEngine.onDocumentEnd("DAYS", 1, time("2024-03-04 10:00:00"));
        sEngine.onDocumentEnd("DAYS", 2, time("2024-03-05 10:00:00"));
        sDatabaseDown = true;
        try {
            assertThrows(CountingFlushException.class, sEngine::flush);
        } finally {
            sDatabaseDown = false;
        }

        sEngine.flush();
        assertEquals(1, rows("2024-03-04").get("DAYS").getPages());
        assertEquals(2, rows("2024-03-05").get("DAYS").getPages());
    }

    @Test
    void reachingThePageThresholdFlushesWithoutBeingAsked() throws Exception {
        // 100 pages alone reach the page threshold of the test kwcontext.ini, so no flush call is
        // made.
        sEngine.onDocumentEnd("BULK", 100, time("2024-03-03 10:00:00"));
        // the flush runs on the single thread of the executor: once a later task ran, it is done
        ((ExecutorService) sExecutor).submit(() -> { }).get();
        // By now the flush task has finished, so the row is visible.
        assertEquals(100, rows("2024-03-03").get("BULK").getPages());
    }
}
