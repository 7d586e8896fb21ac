package de.dorrevia.countingengine;

import de.dorrevia.countingengine.db.CountingDBOperation;
import de.dorrevia.countingengine.db.CountingDBSupplier;
import de.dorrevia.countingengine.exceptions.CountingDBException;
import de.dorrevia.countingengine.exceptions.CountingDBUpdateException;
import de.dorrevia.countingengine.exceptions.CountingFlushException;
import de.dorrevia.countingengine.exceptions.CountingInitException;
import de.dorrevia.countingengine.handlers.CountingInsertSQLExceptionHandler;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.metrics.api.Metrics;
import de.dorrevia.metrics.api.MetricsProvider;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import jakarta.enterprise.concurrent.ManagedScheduledExecutorService;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Singleton that buffers page and document counts in memory per day and destination. It writes
 * them to the database on a fixed schedule, when a page or document threshold is reached, and on
 * stop.
 */
public class CountingEngine implements CountingProcessor {

    /**
     * Logger instance.
     */
    private final static Log LOG = LogFactory.getLog( CountingEngine.class );

    private static final String UNKNOWN_DESTINATION = "UNKNOWN";

    private static final int MAX_FLUSH_PAGES_COUNT = 1000;

    private static final int MAX_FLUSH_DOCUMENTS_COUNT = 1000;

    private static final int MAX_FLUSH_INTERVAL_MINUTES = 5;

    /**
     * The indication of the maximum number of attempts to flush counters into database
     */
    private static final int MAX_NUM_OF_ATTEMPTS = 3;

    /**
     * Local counter specifying number of successive unsuccessful in flushing to database attempts. If the maximum number of
     * attempts is reached, the failed counters are handed back to the caller to be kept as failed entries.
     */
    private int mFlushAttempt;

    /**
     * Number of pages after which page counter is flushed
     */
    private int mFlushPagesCount;

    /**
     * Number of documents after which page counter is flushed
     */
    private int mFlushDocumentsCount;

    /**
     * Pages and documents since the last threshold-triggered flush. Both reset to 0 only when a
     * threshold fires, not after scheduled flushes.
     */
    private AtomicLong mFlushTriggerForPageCount = new AtomicLong();

    private AtomicLong mFlushTriggerForDocumentCount = new AtomicLong();

    private boolean mLogFlushTask;

    private boolean mChecksumEnabled = true;

    /**
     * Keyed by day string (yyyy-mm-dd from java.sql.Date) and then by destination. Filled by
     * onDocumentEnd and emptied at the start of each flush.
     */
    private final Map<String, Map<String, Counter>> mEntriesForDate = new ConcurrentHashMap<>();

    /**
     * Entries whose write failed. They are retried on every later flush, after the new entries.
     */
    private final Map<String, Map<String, Counter>> mFailedEntriesForDate = new ConcurrentHashMap<>();

    private ScheduledFuture<?> mScheduledTask;

    private final ScheduledExecutorService mScheduledExecutor;

    /**
     * True when the executor was created by initFromJndi; it is then shut down on stop.
     */
    private volatile boolean mOwnsScheduledExecutor;

    private final CountingDBSupplier mDBSupplier;

    /**
     * Flush uses tryLock, so a second flush returns at once instead of waiting; only stop waits
     * for it. isFlushing reports whether the lock is held.
     */
    private final ReentrantLock mFlushLock = new ReentrantLock();

    private static boolean isRequired = false;

    /**
     * Singleton instance
     */
    private static CountingEngine INSTANCE;

    private static final String[] ROOT_SECTION = { "MTextServer", "CountingService" };

    private final class FlushTask implements Runnable {
        public void run() {
            try {
                flush();
            } catch ( final RuntimeException e ) {
                LOG.error( "Flush of counters failed", e );
            }
        }
    }

    /**
     * Only valid after init or initFromJndi; before that it always throws.
     */
    public static CountingEngine getInstance() throws CountingInitException {
        if ( INSTANCE == null ) {
            throw new CountingInitException( "Instance of the Counting Engine is null." );
        }
        return INSTANCE;
    }

    /**
     * Default constructor of CountingEngine. The CountingEngine is a singleton.
     * 
     * @param pDBSupplier
     *            CountingDBSupplier object for obtaining connections to database from
     * @throws CountingFlushException
     */
    private CountingEngine( final CountingDBSupplier pDBSupplier, final ScheduledExecutorService pScheduledExecutor ) {
        mScheduledExecutor = pScheduledExecutor;
        mLogFlushTask = Boolean.getBoolean( "dorrevia.env.counting.logflush" );
        mDBSupplier = pDBSupplier;
        setFlushConfiguration();
    }

    /**
     * Out-of-range values fall back to the maximum, not the nearest bound. Example: an interval of
     * 0 or 10 becomes 5 minutes; a page count of 5000 becomes 1000. The first scheduled flush runs
     * one interval after construction.
     */
    private void setFlushConfiguration() {
        try {
            final Context lContext = SerieMContext.getInstance();
            int lFlushInterval = lContext.getInteger( ROOT_SECTION, "FlushInterval", MAX_FLUSH_INTERVAL_MINUTES );
            final int lFlushPagesCount = lContext.getInteger( ROOT_SECTION, "FlushPagesCount", MAX_FLUSH_PAGES_COUNT );
            final int lFlushDocumentsCount = lContext.getInteger( ROOT_SECTION, "FlushDocumentsCount",
                    MAX_FLUSH_DOCUMENTS_COUNT );
            if ( lFlushInterval > MAX_FLUSH_INTERVAL_MINUTES || lFlushInterval < 1 ) {
                LOG.warn( String.format(
                        "Counter flush interval \"%d\" is out of acceptable range 1-%d (minutes), "
                                + "default value of %d (minutes) will be used",
                        lFlushInterval, MAX_FLUSH_INTERVAL_MINUTES, MAX_FLUSH_INTERVAL_MINUTES ) );
                lFlushInterval = MAX_FLUSH_INTERVAL_MINUTES;
            }
            final Runnable lFlushTask = new FlushTask();
            mScheduledTask = mScheduledExecutor.scheduleAtFixedRate( lFlushTask, lFlushInterval, lFlushInterval,
                    TimeUnit.MINUTES );
            if ( lFlushPagesCount > MAX_FLUSH_PAGES_COUNT || lFlushPagesCount < 1 ) {
                LOG.warn( String.format(
                        "Counter flush pages \"%d\" is out of acceptable range 1-%d (pages), "
                                + "default value of %d (pages) will be used",
                        lFlushPagesCount, MAX_FLUSH_PAGES_COUNT, MAX_FLUSH_PAGES_COUNT ) );
                mFlushPagesCount = MAX_FLUSH_PAGES_COUNT;
            } else {
                mFlushPagesCount = lFlushPagesCount;
            }
            if ( lFlushDocumentsCount > MAX_FLUSH_DOCUMENTS_COUNT || lFlushDocumentsCount < 1 ) {
                LOG.warn( String.format(
                        "Counter flush documents \"%d\" is out of acceptable range 1-%d (documents), "
                                + "default value of %d (documents) will be used",
                        lFlushDocumentsCount, MAX_FLUSH_DOCUMENTS_COUNT, MAX_FLUSH_DOCUMENTS_COUNT ) );
                mFlushDocumentsCount = MAX_FLUSH_DOCUMENTS_COUNT;
            } else {
                mFlushDocumentsCount = lFlushDocumentsCount;
            }
        } catch ( final ContextException e ) {
            // Any configuration read failure aborts construction, so init leaves INSTANCE null.
            throw new CountingFlushException( "Error loading Flush configuration was not loaded", e );
        }
    }

    /**
     * Gets a string value from the context.
     * 
     * @param pContext
     *            the context
     * @param pSection
     *            the section name path
     * @param pProperty
     *            the property name
     * @return the property value
     * @throws CountingFlushException
     *             if the property is missing or empty
     */
    private static String getRequiredString( final Context pContext, final String[] pSection, final String pProperty )
    {
        // An empty value counts as missing. Example: section {"A","B"} and property "P" give
        // "configuration property [A|B].P is required".
        String lValue = pContext.getString( pSection, pProperty, null );
        if ( lValue == null || lValue.isEmpty() ) {
            final String lMessage = Stream.of( pSection ).collect(
                    Collectors.joining( "|", "configuration property [", "]." + pProperty + " is required" ) );
            throw new CountingFlushException( lMessage );
        }
        return lValue;
    }

    /**
     * Initializes counting engine to use data source and executor service looked up from JNDI. The scheduled task is periodically
     * executing command that flushes all counters from application into a DB.
     * 
     * @param pUseManagedExecutor
     *            true - use managed instance of ScheduledExecutorService, false - use local instance of ScheduledExecutorService
     */
    public static void initFromJndi( final boolean pUseManagedExecutor ) throws NamingException, ContextException {
        LOG.info( "Engine will be initialized from JNDI with " + ( pUseManagedExecutor ? "" : "un" ) + "managed scheduled executor" );
        final javax.naming.Context lJNDIContext = new InitialContext();
        final de.dorrevia.util.context.Context lSeriemConfig = SerieMContext.getInstance();
        final String[] lSectionServerDB = { "MTextServer", "Database" };
        // Check if there is optional section DataSource, which overrides the default
        final String lDedicatedDataSourceSection = lSeriemConfig.getString( lSectionServerDB, "DataSource", null );
        // A named DataSource section replaces the whole MTextServer|Database path as a one-element
        // section, and all three required properties are then read from it.
        final String[] lSectionDataSource = lDedicatedDataSourceSection != null ? new String[] { lDedicatedDataSourceSection } : lSectionServerDB;
        final String lDsName = getRequiredString( lSeriemConfig, lSectionDataSource, "ContainerDSName" );
        final String lDbType = getRequiredString( lSeriemConfig, lSectionDataSource, "Database" );
        final String lDbSchema = getRequiredString( lSeriemConfig, lSectionDataSource, "DBSchema" );

        CountingDBSupplier lDBSupplier = null;
        try {
            // The DataSource is captured by the supplier, so every flush takes a fresh connection
            // from it.
            final DataSource lDS = (DataSource) lJNDIContext.lookup( lDsName );
            lDBSupplier = new CountingDBSupplier() {
                @Override
                public String getDBType() {
                    return lDbType;
                }

                @Override
                public String getDBSchema() {
                    return lDbSchema;
                }

                @Override
                public Connection getConnection() throws SQLException {
                    return lDS.getConnection();
                }
            };
        } catch ( final Exception e ) {
            LOG.error( "Error getting managed datasource \"" + lDsName + "\" from JNDI" );
            throw e;
        }
        ScheduledExecutorService lScheduledExecutor;
        if ( pUseManagedExecutor ) {
            final String lStandardJBoss = "java:comp/DefaultManagedScheduledExecutorService";
            final String lLegacyJboss = "java:jboss/ee/concurrency/scheduler/default";
            // The standard name is tried first and the legacy name second; if both fail,
            // initialization aborts.
            try {
                lScheduledExecutor = (ManagedScheduledExecutorService)lJNDIContext.lookup( lStandardJBoss );
                LOG.trace( "Managed scheduler executor found at \"" + lStandardJBoss + "\"" );
            } catch ( final NamingException e ) {
                try {
                    lScheduledExecutor = (ManagedScheduledExecutorService)lJNDIContext.lookup( lLegacyJboss );
                    LOG.trace( "Managed scheduler executor found at \"" + lLegacyJboss + "\"" );
                } catch ( final NamingException e1 ) {
                    throw new CountingFlushException( "Unable to locate managed scheduled executor using JNDI", e1 );
                }
            }
        } else {
            // The local executor has one thread, so scheduled and threshold-triggered flushes
            // never run in parallel here.
            lScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        init( lDBSupplier, lScheduledExecutor );
        if ( !pUseManagedExecutor && INSTANCE.mScheduledExecutor == lScheduledExecutor ) {
            INSTANCE.mOwnsScheduledExecutor = true;
        }
    }

    /**
     * Initiates the CountingEngine singleton instance, which schedules a task to periodically flush the entries.
     * 
     * @param pDBSupplier
     *            Supplier of connections to database, its type and schema name
     * @param pScheduledExecutor
     *            Executor used to run the flush tasks
     * @throws CountingFlushException
     *             if the supplier is null or has no schema name or database type
     */
    public static void init( final CountingDBSupplier pDBSupplier, final ScheduledExecutorService pScheduledExecutor ) {
        // Only the first successful call validates and uses its arguments; later calls ignore them
        // and just log.
        CountingProcessor lResult = INSTANCE;
        if ( lResult == null ) {
            synchronized ( CountingEngine.class ) {
                lResult = INSTANCE;
                if ( lResult == null ) {
                    LOG.info( "Initializing counting engine" );
                    if ( pDBSupplier == null ) {
                        throw new CountingFlushException( "Database supplier cannot be null" );
                    }
                    if ( pDBSupplier.getDBSchema() == null || pDBSupplier.getDBSchema().isEmpty() ) {
                        throw new CountingFlushException( "Database schema name cannot be null or empty" );
                    }
                    if ( pDBSupplier.getDBType() == null || pDBSupplier.getDBType().isEmpty() ) {
                        throw new CountingFlushException( "Database type cannot be null or empty" );
                    }
                    INSTANCE = new CountingEngine( pDBSupplier, pScheduledExecutor );
                    LOG.debug( "Counting engine initialization finished" );
                } else {
                    LOG.debug( "Counting engine already initialized (1)" );
                }
            }
        } else {
            LOG.debug( "Counting engine already initialized (2)" );
        }
    }

    public static void setRequired() {
        isRequired = true;
    }

    public static boolean isRequired() {
        return isRequired;
    }

    public boolean isFlushing() {
        return mFlushLock.isLocked();
    }

    @Override
    public void onDocumentEnd( final String pDestination, final long pNumberOfPages ) {
        onDocumentEnd( pDestination, pNumberOfPages, System.currentTimeMillis() );
    }

    @Override
    public void onDocumentEnd( final String pDestination, final long pNumberOfPages, final long pTime ) {
        // The day key comes from java.sql.Date.toString in the JVM default time zone. An empty
        // destination is stored as UNKNOWN, but metrics still receive the original empty string.
        addEntryTo( mEntriesForDate, new Date( pTime ).toString(), pDestination.isEmpty() ? UNKNOWN_DESTINATION : pDestination,
                new Counter( pNumberOfPages, 1, new Timestamp( pTime ) ) );
        final Metrics lMetrics = MetricsProvider.getMetricsImpl();
        lMetrics.incrementPositiveCounter( "document.counter", "destination", pDestination );
        lMetrics.incrementPositiveCounter( "page.counter", pNumberOfPages, "destination", pDestination );
        // Because of the short-circuit ||, the document trigger is not incremented when the page
        // trigger fires; both are reset anyway. Example: with 1000 pages, documents of 600 and
        // then 500 pages trigger on the second.
        if ( mFlushTriggerForPageCount.addAndGet( pNumberOfPages ) >= mFlushPagesCount ||
                mFlushTriggerForDocumentCount.incrementAndGet() >= mFlushDocumentsCount ) {
            mFlushTriggerForDocumentCount.set( 0 );
            mFlushTriggerForPageCount.set( 0 );
            // Runs asynchronously. If a flush already holds the lock, this one returns without
            // writing, and the entries wait for the next flush.
            mScheduledExecutor.submit( new FlushTask() );
        }
    }

    /**
     * Checks if there are any entries in passed entries map for passed date and destination and if there are none or the specific
     * entry is null, new entry is added to passed entries map, otherwise the page counter of entry that equals to date and
     * destination is incremented.
     * 
     * @param pEntriesForDate
     *            Map of entries mapped to specific date and destination
     * @param pDate
     *            Date of entry
     * @param pDestination
     *            Destination of entry
     * @param pPageCounter
     *            Counter object holding page counter and timestamp of last operation
     */
    private static void addEntryTo( final Map<String, Map<String, Counter>> pEntriesForDate, final String pDate, final String pDestination,
            final Counter pPageCounter ) {
        // The single-entry map is stored only when the day is new. Otherwise merge calls
        // mergeEntries atomically for that day key.
        final Map<String, Counter> lEntiresForDestination = new ConcurrentHashMap<>();
        lEntiresForDestination.put( pDestination, pPageCounter );
        pEntriesForDate.merge( pDate, lEntiresForDestination, ( pEntriesValue, pNewEntriesValue ) -> mergeEntries( pEntriesValue, pDestination, pPageCounter ) );
    }

    private static Map<String, Counter> mergeEntries( final Map<String, Counter> pEntriesValue, final String pDestination, final Counter pPageCounter )
    {
        // The first counter for a destination is stored as the same object, which later additions
        // mutate. Otherwise its values are summed into the stored one.
        if ( pEntriesValue.putIfAbsent( pDestination, pPageCounter ) != null ) {
            pEntriesValue.compute( pDestination,
                    ( pKey, pCounterValue ) -> pCounterValue.addPagesAndDocuments( pPageCounter.getPages(), pPageCounter.getLastTimeFormatted(),
                            pPageCounter.getDocuments() ) );
        }
        return pEntriesValue;
    }

    /**
     * Passes all entries from passed entries map to second passed entires map and removes them from first map.
     * 
     * @param pEntriesForDate
     *            Map of entries to be moved to specific map
     * @param pEntriesToAddForDate
     *            Map of entries to which move entires from passed map
     */
    private static void addEntriesToOtherEntries( final Map<String, Map<String, Counter>> pEntriesForDate,
            final Map<String, Map<String, Counter>> pEntriesToAddForDate ) {
        // Each destination is removed from the source as it is moved, then the day key is removed.
        // Iteration runs over a copy of the day entries, so these removals are safe for any map.
        for ( final Entry<String, Map<String, Counter>> lEntryForDate : new ArrayList<>( pEntriesForDate.entrySet() ) ) {
            for ( final String lDestination : lEntryForDate.getValue().keySet() ) {
                addEntryTo( pEntriesToAddForDate, lEntryForDate.getKey(), lDestination, lEntryForDate.getValue().get( lDestination ) );
                pEntriesForDate.get( lEntryForDate.getKey() ).remove( lDestination );
            }
            pEntriesForDate.remove( lEntryForDate.getKey() );
        }
    }

    /**
     * Cancels the scheduled task and flushes all remaining entries
     * 
     * @throws CountingFlushException
     */
    public synchronized void stop() {
        // cancel(false) lets a running scheduled flush finish. The final flush below waits until
        // that flush releases the lock.
        LOG.info( "Stopping counting engine" );
        if ( !mScheduledTask.isCancelled() ) {
            LOG.debug( "Stopping counting engine's scheduled flush task" );
            mScheduledTask.cancel( false );
        }
        mFlushLock.lock();
        try {
            flush();
        } finally {
            mFlushLock.unlock();
            if ( mOwnsScheduledExecutor ) {
                mScheduledExecutor.shutdown();
            }
        }
    }

    /**
     * Takes all entries that were not previously flushed to database and inserts or updates them in database.
     * Entries that fail to be inserted or updated in database are kept as failed entries and attempted again on the next flush.
     * 
     * @throws CountingFlushException
     */
    public void flush() throws CountingFlushException {
        // Skips silently when another flush is running; the entries stay buffered for the next
        // one.
        if ( mFlushLock.tryLock() ) {
            if ( mLogFlushTask )
                LOG.trace( "Processing counters to be flushed" );
            if ( mEntriesForDate.isEmpty() && mFailedEntriesForDate.isEmpty() ) {
                // Unlock is needed here because this return happens before the try whose finally
                // unlocks.
                mFlushLock.unlock();
                return;
            }
            // Both maps are emptied before writing, so documents arriving during the flush go into
            // new buffer entries.
            final Map<String, Map<String, Counter>> lEntries = popEntriesFrom( mEntriesForDate );
            final Map<String, Map<String, Counter>> lPreviouslyFailedEntires = popEntriesFrom( mFailedEntriesForDate );
            // Tells the catch blocks whether the previously failed entries were attempted at all.
            // If the new entries failed first, those old entries are requeued whole.
            boolean newEntriesFlushed = false;
            try (Connection lDBConnection = mDBSupplier.getConnection())
            {
                flushToDatabase( lEntries, lDBConnection );
                newEntriesFlushed = true;
                flushToDatabase( lPreviouslyFailedEntires, lDBConnection );
            } catch ( final CountingDBUpdateException e ) {
                if ( mLogFlushTask )
                    LOG.trace( "Counters update failed, will reattempt to flush failed entires in future", e );
                // Entries still conflicting after all retry passes go back to the failed map and
                // are retried on the next flush.
                final Map<String, Map<String, Counter>> lAgainFailedEntries = e.getFailedEntries();
                addEntriesToOtherEntries( lAgainFailedEntries, mFailedEntriesForDate );
                if ( !newEntriesFlushed ) {
                    addEntriesToOtherEntries( lPreviouslyFailedEntires, mFailedEntriesForDate );
                }
                throw new CountingFlushException( "Error flushing counters to database. Failed entries: " + lAgainFailedEntries, e );
            } catch ( final CountingDBException e ) {
                if ( mLogFlushTask )
                    LOG.trace( "Counters update failed, will reattempt to flush failed counters in future", e );
                // Holds the entries not written before the non-constraint SQL error; they are
                // requeued.
                final Map<String, Map<String, Counter>> lUnfinishedEntries = e.getUnfinishedEntries();
                addEntriesToOtherEntries( lUnfinishedEntries, mFailedEntriesForDate );
                if ( !newEntriesFlushed ) {
                    addEntriesToOtherEntries( lPreviouslyFailedEntires, mFailedEntriesForDate );
                }
                throw new CountingFlushException( "Error flushing counters - database is not accessible. Unflushed entires: "
                        + lUnfinishedEntries, e );
            } catch ( final SQLException e ) {
                // No connection means nothing was written, so both batches return to the failed
                // map.
                addEntriesToOtherEntries( lEntries, mFailedEntriesForDate );
                addEntriesToOtherEntries( lPreviouslyFailedEntires, mFailedEntriesForDate );
                throw new CountingFlushException( "Failed to get database connection", e );
            } finally {
                mFlushLock.unlock();
            }
        }
    }

    /**
     * Inserts or updates entries in database. Keeps on attempting to flush entries in case flushing fails in past due to database
     * synchronization errors
     * 
     * @param pEntriesToFlush
     *            Entries that should be flushed to database
     * @param pDBConnection
     *            Connection to database
     * @throws CountingDBUpdateException
     *             When flushing of entries to database fails three times on updating the database - protection from infinite
     *             recursion
     * @throws CountingDBException
     *             When an error, other than constraints violation error occurs during updating or inserting the database
     */
    private void flushToDatabase( final Map<String, Map<String, Counter>> pEntriesToFlush, final Connection pDBConnection )
            throws CountingDBUpdateException, CountingDBException {
        // An empty map returns without touching mFlushAttempt.
        if ( pEntriesToFlush.isEmpty() ) {
            return;
        }
        if ( mLogFlushTask ) {
            LOG.trace( "Flushing following entries to database: " );
            for ( final Entry<String, Map<String, Counter>> lEntriesForDate : pEntriesToFlush.entrySet() ) {
                for ( final Entry<String, Counter> lCounterForDestination : lEntriesForDate.getValue().entrySet() )
                    LOG.trace( lCounterForDestination.getValue().getFullString( lEntriesForDate.getKey(), lCounterForDestination.getKey() ) );
            }
        }
        final String[] lDatesFromEntries = pEntriesToFlush.keySet().toArray( new String[0] );
        Map<String, Map<String, Counter>> lEntriesInDatabase;
        try
        {
            // Existing rows for all dates are read once per pass. Updates compare against these
            // values, and retry passes read them again.
            lEntriesInDatabase = CountingDBOperation.getEntriesByDates( lDatesFromEntries, pDBConnection, mDBSupplier.getDBSchema() );
        } catch ( final CountingDBException e )
        {
            // If the read fails, nothing was written, so the whole batch is attached for
            // requeueing.
            e.addUnfinishedEntries( pEntriesToFlush );
            throw e;
        }
        final Map<String, Map<String, Counter>> lFailedEntries = new ConcurrentHashMap<>();
        Map<String, Map<String, Counter>> lEntiresToFlush = null;
        SQLException lException = null;
        // After the first non-constraint error, the remaining entries are not written but are
        // collected with the failing one and thrown together.
        for ( final Entry<String, Map<String, Counter>> lEntryForDate : pEntriesToFlush.entrySet() ) {
            for ( final String lDestination : lEntryForDate.getValue().keySet() ) {
                try {
                    if ( lException == null ) {
                        writeToDatabase( lEntryForDate.getKey(), lDestination, lEntryForDate.getValue().get( lDestination ), lEntriesInDatabase, lFailedEntries, pDBConnection );
                    } else {
                        addEntryTo( lEntiresToFlush, lEntryForDate.getKey(), lDestination, lEntryForDate.getValue().get( lDestination ) );
                    }
                } catch ( final CountingDBException e ) {
                    lException = e.getSQLException();
                    lEntiresToFlush = new ConcurrentHashMap<>();
                    addEntryTo( lEntiresToFlush, lEntryForDate.getKey(), lDestination, lEntryForDate.getValue().get( lDestination ) );
                }
            }
        }
        if ( lException != null ) {
            addEntriesToOtherEntries( lFailedEntries, lEntiresToFlush );
            throw new CountingDBException( "Error inserting row into the database", lException, lEntiresToFlush );
        }
        if ( !lFailedEntries.isEmpty() ) {
            // Allows MAX_NUM_OF_ATTEMPTS passes over conflicting entries. Example: pass 1 fails
            // and the counter goes to 1; pass 2 fails and it goes to 2; pass 3 fails with 2 >= 2
            // and throws. The counter is an instance field shared by both batches of one flush and
            // is reset here and on success.
            if ( mFlushAttempt >= MAX_NUM_OF_ATTEMPTS - 1 ) {
                mFlushAttempt = 0;
                throw new CountingDBUpdateException( lFailedEntries );
            }
            mFlushAttempt++;
            flushToDatabase( lFailedEntries, pDBConnection );
        }
        mFlushAttempt = 0;
        if ( mLogFlushTask ) {
            LOG.debug( "Counters flushed to database" );
        }
    }

    /**
     * Attempts to write an entry to the database
     * 
     * @param pEntryDate
     *            Date of the entry
     * @param pEntryDestination
     *            Account of the entry
     * @param pPageCounter
     *            Counter object holding the page Counter for the entry
     * @param pEntriesInDatabase
     *            Current entries in database
     * @param pFailedEntries
     *            Map in which entries whose existence in database changed in flush time are gathered
     * @param pDBConnection
     *            DB connection
     * @throws CountingDBException
     */
    private void writeToDatabase( final String pEntryDate, final String pEntryDestination, final Counter pPageCounter,
            final Map<String, Map<String, Counter>> pEntriesInDatabase, final Map<String, Map<String, Counter>> pFailedEntries,
            final Connection pDBConnection ) throws CountingDBException {
        // An existing row is updated using the counter read from the database. No row means
        // insert.
        final Map<String, Counter> lEntryInDatabase = pEntriesInDatabase.get( pEntryDate );
        if ( lEntryInDatabase != null ) {
            final Counter lCounterInDatabase = lEntryInDatabase.get( pEntryDestination );
            if ( lCounterInDatabase != null ) {
                final int lNumberOfUpdatedRows = CountingDBOperation.updateRow( pEntryDate, pEntryDestination, pPageCounter,
                        lCounterInDatabase, mChecksumEnabled, pDBConnection, mDBSupplier.getDBSchema() );
                // Any row count other than 1 means the row changed or vanished after it was read.
                // The entry goes to the retry pass, which re-reads it.
                if ( lNumberOfUpdatedRows != 1 ) {
                    LOG.debug( "Failed to update counters: " + pPageCounter.getFullString( pEntryDate, pEntryDestination ) );
                    pPageCounter.setDMLCommand( "update" );
                    pPageCounter.setException( null );
                    addEntryTo( pFailedEntries, pEntryDate, pEntryDestination, pPageCounter );
                }
                return;
            }
        }
        try {
            CountingDBOperation.insertRow( pEntryDate, pEntryDestination, pPageCounter, mChecksumEnabled, pDBConnection, mDBSupplier.getDBSchema() );
        } catch ( final SQLException e ) {
            // A unique violation means another writer inserted the row after it was read. The
            // retry pass finds the row and updates it instead; any other SQL error aborts the
            // batch.
            if ( CountingInsertSQLExceptionHandler.violatesUniqueConstraint( mDBSupplier.getDBType(), e ) ) {
                pPageCounter.setDMLCommand( "insert" );
                pPageCounter.setException( e );
                addEntryTo( pFailedEntries, pEntryDate, pEntryDestination, pPageCounter );
            } else {
                throw new CountingDBException( "Error inserting row into database", e );
            }
        }
    }

    /**
     * Gets passed entries map, adds it's values to new map, removes them in passed map and returns the new map
     * 
     * @param pEntriesForDate
     *            The entries from which the entries are to be retrieved
     * @return New map with entries removed from passed map - empty if passed map is empty
     */
    private static Map<String, Map<String, Counter>> popEntriesFrom( final Map<String, Map<String, Counter>> pEntriesForDate ) {
        // Each value is removed from the live map while it is streamed, so a later write to the
        // same day creates a new map there rather than changing the popped one.
        return pEntriesForDate.entrySet().stream()
                .collect( Collectors.toMap( Entry::getKey, e -> pEntriesForDate.remove( e.getKey() ) ) );
    }
}
