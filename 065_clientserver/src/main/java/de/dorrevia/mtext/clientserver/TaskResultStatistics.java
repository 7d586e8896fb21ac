package de.dorrevia.mtext.clientserver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class represents the result of a job assigned to M/TEXT server. The
 * result contains the statistical data of the server at the time of job
 * execution and some statistical values about server performance.
 *
 */
public class TaskResultStatistics extends TaskResult {
    // server states
    public static final String STATE_ACTIVATING = "activating";
    public static final String STATE_SLEEPING = "sleeping";
    public static final String STATE_RUNNING = "running";
    public static final String STATE_TERMINATED = "terminated";
    public static final String STATE_SYNCHRONISING = "synchronising";

    public static final String STATE_WAITING = "waiting";

    // result states
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_FAILURE = "failure";
    public static final String RESULT_OK = "success"; // same value as RESULT_SUCCESS
    public static final String RESULT_FAILED = "failed";

    public static final String RESULT_RECOVERY_FAILED = "recovery failed";
    public static final String RESULT_RECOVERED = "recovered";
    public static final String RESULT_SKIPPED = "skipped";

    // activation status names
    public static final String NAME_ALLOWED = "allowed";
    public static final String NAME_DENIED = "denied";

    private static final long BYTES_IN_KB = 1024L;
    // prevents recalculating the temporary statistics too often
    private static final long ACTUAL_DELAY = 1500;

    // time unit conversions
    private static final long MS_IN_DAY = 86400000L;
    private static final long MS_IN_HOUR = 3600000L;
    private static final long MS_IN_MINUTE = 60000L;
    private static final long MS_IN_SECOND = 1000L;

    // constants for statistic units
    private static final String UNIT_KB = "KB";
    private static final String UNIT_MS = "ms";
    private static final String UNIT_PERCENTAGE = "%";
    private static final String UNIT_NONE = "";

    public static final String VALUE_NA = "not available";

    // server types: the activation server and the server which executes the
    // MTextJobs
    /**
     * undefined server type
     */
    public static final int TYPE_UNKNOWN = 0;
    /**
     * activation server type
     */
    public static final int TYPE_ACTIVATIONSERVER = 1;

    /**
     * MTextJob server type
     */
    public static final int TYPE_MTEXTSERVER = 2;

    // entry names for statistics
    public static final String ENTRY_SERVERNAME = "server name";

    // server statistics
    private String mServerId;
    private boolean mAvailable;
    int mWorkerCount; // Anzahl Worker
    String mServerName;
    String mServerStatus;
    int mServerType; // activation server or job server

    // activation status flag and thread status
    Boolean mActivationStatus;
    String mActivationThreadStatus; // VALUE_NA oder Status
    private boolean mActivationServer;

    Date mNextActivation;
    String mLastActivationResult; // VALUE_NA oder Resultmessage

    String mCurrentlyActivatedPackage;

    // statistical values
    long mFinishedJobsCount; // # bereits ausgeführten Jobs
    long mSuccessfulJobsCount; // # bereits erfüllte Jobs
    long mWaitingCount; // # ausstehende Jobs in der Queue
    long mMaxWaitingCount; // max # ausstehender Jobs
    long mExecutingCount; // # Jobs, die gerade bedient werden
    long mTotalWaitingTime; // Summe aller Wartezeiten in ms
    long mTotalExecutingTime; // Summe aller Ausführzeiten in ms
    double mAverageWaitingTime; // tw; mittlere Wartedauer
    double mAverageExecutingTime; // te; mittlere Ausführdauer
    double mAverageServingTime; // ts; tw + te
    double mCumulateServ;
    double mAverageServerUsage;
    double mSuccessRatio; // ratio of the jobs finished successfully to all
    // finished jobs
    double mTempCumulateServ;// temp acc for server actual usage
    long mTempFirstIncomingTime;// temp first incoming time
    long mTempTotalIncomingTime;// temp incoming time
    long mTempFinishedCount;// temp finished count reset after 1.5 sec
    double mActualServerUsage;
    long mTotalIncomingTime; // Summe aller Zwischenankunftszeiten in ms
    long mFirstIncomingTime; // first time of Job incoming
    double mAverageIncomingTime; // Durchschnitts- Zwischenankunftszeit
    long mJavaHeapSize;
    long mJavaFreeMemory;

    long mServerTime; // time from startup
    long mTotalFormattingTime; // total time by formatting

    long mActivationErrorCount;

    // repository synchronisation statistics
    private String mRepositorySynchronisationThreadStatus;
    private Date mLastRepositorySynchronisationTime;
    private String mLastRepositorySynchronisationResult;

    // Formater for statistic values
    DecimalFormat mFormat;
    DecimalFormatSymbols mFormatSymbols;

    // synchronization object
    private Object mSync = new Object();

    // keys of the statistic item entries
    protected static final String ITEM_WORKERCOUNT = "mWorkerCount";
    protected static final String ITEM_SERVERNAME = "mServerName";
    protected static final String ITEM_SERVERSTATUS = "mServerStatus";
    protected static final String ITEM_SERVERTYPE = "mServerType";
    protected static final String ITEM_ACTIVATIONSTATUS = "mActivationStatus";
    protected static final String ITEM_ACTIVATION_THREAD_STATUS = "mActivationThreadStatus";
    protected static final String ITEM_NEXT_ACTIVATION = "mNextActivation";
    protected static final String ITEM_LAST_ACTIVATION_RESULT = "mLastActivationResult";
    protected static final String ITEM_FINISHEDJOBSCOUNT = "mFinishedJobsCount";
    protected static final String ITEM_SUCCESFULJOBSCOUNT = "mSuccessfulJobsCount";
    protected static final String ITEM_WAITINGCOUNT = "mWaitingCount";
    protected static final String ITEM_MAXWAITINGCOUNT = "mMaxWaitingCount";
    protected static final String ITEM_EXECUTINGCOUNT = "mExecutingCount";
    protected static final String ITEM_TOTALWAITINGTIME = "mTotalWaitingTime";
    protected static final String ITEM_TOTALEXECUTINGTIME = "mTotalExecutingTime";
    protected static final String ITEM_AVERAGEWAITINGTIME = "mAverageWaitingTime";
    protected static final String ITEM_AVERAGEEXECUTINGTIME = "mAverageExecutingTime";
    protected static final String ITEM_AVERAGESERVINGTIME = "mAverageServingTime";
    protected static final String ITEM_AVERAGESERVERUSAGE = "mAverageServerUsage";
    protected static final String ITEM_SUCCESSRATIO = "mSuccessRatio";
    protected static final String ITEM_ACTUAL_SERVER_USAGE = "mActualServerUsage";
    protected static final String ITEM_TOTALINCOMINGTIME = "mTotalIncomingTime";
    protected static final String ITEM_AVERAGEINCOMINGTIME = "mAverageIncomingTime";
    protected static final String ITEM_JAVAHEAPSIZE = "mJavaHeapSize";
    protected static final String ITEM_JAVAFREEMEMORY = "mJavaFreeMemory";
    protected static final String ITEM_SERVERTIME = "mServerTime";
    protected static final String ITEM_TOTALFORMATINGTIME = "mTotalFormattingTime";
    protected static final String ITEM_ACTIVATION_ERROR_COUNT = "mActivationErrorCount";

    /**
     * Maps each ITEM_ key to the StatsEntry holding the display name, description and unit. It is
     * filled once by initStatisticProperties.
     */
    Properties statisticItemEntries = new Properties();

    public void setLastRepositorySynchronisationResult(String lastRepositorySynchronisationResult) {
        mLastRepositorySynchronisationResult = lastRepositorySynchronisationResult;
    }

    /**
     * Creates empty statistics.
     */
    public TaskResultStatistics() {
        super("");

        // The labels must exist before any property list is built. init runs before reset, and
        // reset sets the start time for the incoming-time measurements.
        initStatisticProperties();
        init();
        reset();
    }

    /**
     * Initializes the internal structures.
     */
    protected void init() {
        mWorkerCount = 0;
        mServerName = captureServerName();
        mServerType = TYPE_UNKNOWN;

        mFormatSymbols = new DecimalFormatSymbols();
        // NaN values are printed as "NaN". Other symbols, such as the decimal separator, come from
        // the default locale.
        mFormatSymbols.setNaN("NaN");

        // Output always has exactly two fraction digits, for example 0.5 becomes "0.50".
        mFormat = new DecimalFormat("#0.##", mFormatSymbols);
        mFormat.setMinimumFractionDigits(2);

        mWaitingCount = 0;
        mMaxWaitingCount = 0;
        mExecutingCount = 0;
    }

    /**
     * Resets the stored statistics.
     */
    public void reset() {
        mFinishedJobsCount = 0;
        mSuccessfulJobsCount = 0;
        mTotalWaitingTime = 0;
        mTotalExecutingTime = 0;
        mAverageExecutingTime = 0;
        mAverageWaitingTime = 0;
        mAverageServingTime = 0;
        mTotalIncomingTime = 0;
        mAverageIncomingTime = 0;
        mCumulateServ = 0;
        mActualServerUsage = 0;
        mAverageServerUsage = 0;
        mSuccessRatio = 0;

        // Both the overall and the short-window elapsed times restart from now.
        mFirstIncomingTime = System.currentTimeMillis();
        mTempFirstIncomingTime = mFirstIncomingTime;
        mTempTotalIncomingTime = 0;
        mTempFinishedCount = 0;
        mTempCumulateServ = 0;

        mJavaHeapSize = 0;
        mJavaFreeMemory = 0;
        mServerTime = 0;

        // the server status is not reset
        mTotalFormattingTime = 0;

        // reset activation server statistics
        mActivationThreadStatus = VALUE_NA;
        mNextActivation = null;
        mLastActivationResult = VALUE_NA;
        mActivationErrorCount = 0;

        // The statistics become available after a successful streaming
        mAvailable = false;

        // reset repository synchronisation statistics
        mRepositorySynchronisationThreadStatus = VALUE_NA;
        mLastRepositorySynchronisationTime = null;
        mLastRepositorySynchronisationResult = VALUE_NA;

        mCurrentlyActivatedPackage = "";
    }

    /**
     * Updates the total incoming time with the time elapsed since the first
     * incoming job.
     *
     */
    public void addIncomingTime() {
        long now = System.currentTimeMillis();
        // Both totals are overwritten with the elapsed time since the respective start, not
        // summed. Calling this repeatedly just moves the measured end point forward.
        mTotalIncomingTime = now - mFirstIncomingTime;
        mTempTotalIncomingTime = now - mTempFirstIncomingTime;
    }

    /**
     * Adds an finished job to the statistics.
     *
     * @param aWaitingTime
     *            The time the job was waiting for execution.
     * @param aExecutingTime
     *            The time the job was executed.
     * @param success
     *            whether the job finished successfully
     */
    public void addFinishedTimes(long aWaitingTime, long aExecutingTime, boolean success) {
        // mSync guards the accumulators updated here, in addKernelTimes and in
        // recalculateAverageTimes. addIncomingTime and the plain setters run without this lock.
        synchronized (mSync) {
            mFinishedJobsCount += 1;

            if (success)
                mSuccessfulJobsCount += 1;

            mTotalWaitingTime += aWaitingTime;
            mTotalExecutingTime += aExecutingTime;
            // Each finished job adds its wait plus execution time shared across all workers.
            // Example: 4 workers, 200 ms waiting and 600 ms executing adds 200 ms. The worker
            // count is expected to be set before jobs are added, since it is the divisor.
            double tmp = ((aWaitingTime + aExecutingTime) / (double) mWorkerCount);
            mCumulateServ += tmp;
            mTempCumulateServ += tmp;
            mTempFinishedCount += 1;
        }
    }

    /**
     * Adds formatting time to the statistics.
     *
     * @param aFormattingTime
     *            The time we spent by formating.
     */
    public void addKernelTimes(long aFormattingTime) {
        synchronized (mSync) {
            mTotalFormattingTime += aFormattingTime;
        }
    }

    /**
     * Recalculates the average values.
     */
    public void recalculateAverageTimes() {
        synchronized (mSync) {
            long divider = mFinishedJobsCount;

            // With no finished jobs the divider falls back to 1, so the averages equal the raw
            // totals, which are 0 right after reset.
            if (divider == 0)
                divider = 1;

            mAverageWaitingTime = mTotalWaitingTime / (double) divider;
            mAverageExecutingTime = mTotalExecutingTime / (double) divider;
            mAverageServingTime = mAverageWaitingTime + mAverageExecutingTime;
            mAverageIncomingTime = mTotalIncomingTime / (double) (divider);
            // Average usage is the per-worker busy time divided by the elapsed time since the
            // first incoming job. Once jobs have finished, divider * mAverageIncomingTime equals
            // mTotalIncomingTime again. Example: with 2 workers, jobs totalling 3000 ms of wait
            // plus execution give mCumulateServ = 1500, and 3000 ms elapsed gives 0.5, shown as
            // 50.00%.
            mAverageServerUsage = mFinishedJobsCount == 0 ? 0
                    : mCumulateServ / (divider * mAverageIncomingTime);
            mSuccessRatio = (double) mSuccessfulJobsCount / (double) divider;

            // recalulate server usage
            double mTempAverageIncomingTime = mTempTotalIncomingTime / (double) mTempFinishedCount;
            // Short-window usage follows the same formula, but only over jobs and time since
            // mTempFirstIncomingTime. The product again equals mTempTotalIncomingTime, so the
            // result is mTempCumulateServ / mTempTotalIncomingTime.
            mActualServerUsage = mTempFinishedCount == 0 ? 0
                    : mTempCumulateServ / (mTempFinishedCount * mTempAverageIncomingTime);

            // The window is cleared only after the value above has been computed, so the reported
            // actual usage always covers the window just closed. mTempTotalIncomingTime is not
            // cleared here; the next addIncomingTime call measures it from the new start.
            if (mTempTotalIncomingTime > ACTUAL_DELAY) {
                mTempCumulateServ = 0;
                mTempFinishedCount = 0;
                // The new window starts at the time of this recalculation, not at the time of the
                // next incoming job.
                mTempFirstIncomingTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Sets the count of waiting and executing jobs.
     *
     * @param cntWait
     *            The count of all waiting jobs.
     * @param cntMaxWait
     *            The max count of waiting jobs.
     * @param cntExec
     *            The count of jobs being executed.
     */
    public void setWaitingExecuting(long cntWait, long cntMaxWait, long cntExec) {
        mWaitingCount = cntWait;
        mMaxWaitingCount = cntMaxWait;
        mExecutingCount = cntExec;
    }

    public void setJavaHeapSize(long val) {
        mJavaHeapSize = val;
    }

    public void setJavaFreeMemory(long val) {
        mJavaFreeMemory = val;
    }

    public void setServerTime(long val) {
        mServerTime = val;
    }

    public void setServerStatus(String val) {
        mServerStatus = val;
    }

    /**
     * Sets the server type.
     * 
     * @param val
     *            one of the TYPE_ constants
     */
    public void setServerType(int val) {
        mServerType = val;
    }

    public void setActivationStatus(Boolean state) {
        mActivationStatus = state;
    }

    public void setActivationThreadStatus(String state) {
        // null is stored as VALUE_NA, so the getter never returns null after this call.
        mActivationThreadStatus = state == null ? VALUE_NA : state;
    }

    public void setNextActivationTime(Date date) {
        mNextActivation = date;
    }

    public void setLastActivationResult(String resultMessage) {
        // null is stored as VALUE_NA, so the getter never returns null after this call.
        mLastActivationResult = resultMessage == null ? VALUE_NA : resultMessage;
    }

    /**
     * Increases the activation errors about specified locals count.
     * 
     * @param localCount
     *            count of locals where the activation was failed.
     */
    public void reportActivationFailures(int localCount) {
        // The value is added as given, with no check on its sign.
        mActivationErrorCount += localCount;
    }

    /**
     * Returns the count of waiting jobs in the queue.
     *
     * @return The count of waiting jobs.
     */
    public long getWaitingCount() {
        return mWaitingCount;
    }

    /**
     * Returns the max value of waiting jobs in the queue.
     *
     * @return The max value of waiting jobs.
     */
    public long getMaxWaitingCount() {
        return mMaxWaitingCount;
    }

    /**
     * Returns the count of executing jobs in the queue.
     *
     * @return The count of executing jobs.
     */
    public long getExecutingCount() {
        return mExecutingCount;
    }

    /**
     * Returns the count of all finished jobs in the queue.
     *
     * @return The count of finished jobs.
     */
    public long getFinishedJobsCount() {
        return mFinishedJobsCount;
    }

    /**
     * Returns the count of successfully finished jobs.
     *
     * @return The count of successfully finished jobs.
     */
    public long getSuccessfulJobsCount() {
        return mSuccessfulJobsCount;
    }

    /**
     * Returns the ratio of successfully finished jobs.
     *
     * @return The ration of successfully finished jobs.
     */
    public double getSuccessRatio() {
        return mSuccessRatio;
    }

    /**
     * Returns the total time for all waiting jobs.
     *
     * @return The total waiting time.
     */
    public long getTotalWaitingTime() {
        return mTotalWaitingTime;
    }

    /**
     * Returns the total time for all executed jobs.
     *
     * @return The total executing time.
     */
    public long getTotalExecutingTime() {
        return mTotalExecutingTime;
    }

    /**
     * Returns the average time a job waits for execution.
     *
     * @return The average waiting time.
     */
    public double getAverageWaitingTime() {
        return mAverageWaitingTime;
    }

    /**
     * Returns the average time a job executes.
     *
     * @return The average executing time.
     */
    public double getAverageExecutingTime() {
        return mAverageExecutingTime;
    }

    /**
     * Returns the average time a job needs for processing.
     *
     * @return The average serving time.
     */
    public double getAverageServingTime() {
        return mAverageServingTime;
    }

    /**
     * Returns the average time between incoming jobs the server
     *
     * @return The average incoming time.
     */
    public double getAverageIncomingTime() {
        return mAverageIncomingTime;
    }

    /**
     * Returns the count of workers registered at the server.
     * 
     * @return The count of the workers registered at the server.
     */
    public int getWorkerCount() {
        return mWorkerCount;
    }

    /**
     * Sets the count of workers registered at the server.
     * 
     * @param val
     *            The count of the workers registered at the server
     */
    public void setWorkerCount(int val) {
        mWorkerCount = val;
    }

    /**
     * Returns the average server usage.
     *
     * @return The average server usage.
     */
    public double getAverageServerUsage() {
        return mAverageServerUsage;
    }

    /**
     * Returns the actual server usage.
     *
     * @return The actual server usage.
     */
    public double getActualServerUsage() {
        return mActualServerUsage;
    }

    /**
     * Returns the java heap size.
     *
     * @return The java heap size.
     */
    public long getJavaHeapSize() {
        return mJavaHeapSize;
    }

    /**
     * Returns the java free memory.
     *
     * @return The java free memory.
     */
    public long getJavaFreeMemory() {
        return mJavaFreeMemory;
    }

    /**
     * Returns the actual server time.
     *
     * @return The server time.
     */
    public long getServerTime() {
        return mServerTime;
    }

    /**
     * Returns the total formatting time.
     *
     * @return The total formatting time.
     */
    public long getTotalFormattingTime() {
        return mTotalFormattingTime;
    }

    /**
     * Returns the next activation time for activation server.
     * 
     * @return next activation time of the activation server, may be null.
     */
    public Date getNextActivationTime() {
        return mNextActivation;
    }

    /**
     * Returns the last activation result for activation server.
     * 
     * @return the result of the last activation
     */
    public String getLastActivationResult() {
        return mLastActivationResult;
    }

    /**
     * Returns the activation error counter. Each occurring error during the
     * activation process increments this counter.
     * 
     * @return number of activation errors
     */
    public long getActivationErrorCounter() {
        return mActivationErrorCount;
    }

    /**
     * Returns whatever the activation mode is allowed. An unset activation
     * status counts as not allowed.
     * 
     * @return true if the activation of the jobs is allowed
     */
    public boolean isActivationAllowed() {
        // An unset status counts as not allowed.
        return mActivationStatus == null ? false : mActivationStatus.booleanValue();
    }

    public String getActivationStatus() {
        // Returns null when the status was never set, unlike isActivationAllowed, which reports
        // false.
        if (mActivationStatus == null)
            return null;

        return mActivationStatus.booleanValue() ? NAME_ALLOWED : NAME_DENIED;
    }

    /**
     * Returns the status of the activation thread.
     * 
     * @return activation thread status.
     */
    public String getActivationThreadStatus() {
        return mActivationThreadStatus;
    }

    public boolean isActivationServer() {
        return mActivationServer;
    }

    public void setActivationServer(boolean value) {
        mActivationServer = value;
    }

    /**
     * Returns the host name of the local computer, or "unknown".
     *
     * @return the local host name.
     */
    protected String captureServerName() {
        String result;
        try {
            // Only UnknownHostException leads to the "unknown" fallback.
            result = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            result = "unknown";
        }

        return result;
    }

    /**
     * Formats a double value; zero is written as "0.0".
     *
     * @param d
     *            a double value
     * @return the formatted value.
     */
    protected String getDblStr(double d) {
        // Zero, including negative zero, is written as "0.0" rather than the "0.00" the pattern
        // would produce.
        if (d == 0)
            return "0.0";

        return mFormat.format(d);
    }

    /**
     * Converts bytes to kilobytes.
     *
     * @param aBytes
     *            size in bytes
     * @return size in kilobytes
     */
    protected long getKBytes(long aBytes) {
        // Integer division drops the remainder, for example 1536 bytes give 1 KB.
        return (aBytes / BYTES_IN_KB);
    }

    /**
     * Pads a number with leading zeros to the given number of digits.
     *
     * @param source
     *            the number
     * @param digits
     *            the number of digits
     * @return the padded number
     */
    protected String formatLong(long source, int digits) {
        String s = "00000000" + source;
        // Eight zeros are prepended, then the last `digits` characters are kept. Example:
        // formatLong(7, 2) gives "07". A number with more digits than requested loses its leading
        // digits: formatLong(123, 2) gives "23".
        return s.substring(s.length() - digits);
    }

    /**
     * Formats a time span in ms as "days, hh:mm:ss".
     *
     * @param aServerTime
     *            time span in ms
     * @return the formatted time span
     */
    protected String formatServerTime(long aServerTime) {
        // Example: 90061001 ms gives "1 days, 01:01:01". Hours, minutes and seconds stay below 24,
        // 60 and 60, so two digits always suffice. Milliseconds below one second are not shown.
        long days = aServerTime / MS_IN_DAY;
        long rest = aServerTime % MS_IN_DAY;

        long h = rest / MS_IN_HOUR;
        rest = rest % MS_IN_HOUR;

        long m = rest / MS_IN_MINUTE;
        rest = rest % MS_IN_MINUTE;

        long s = rest / MS_IN_SECOND;
        rest = rest % MS_IN_SECOND;

        return days + " days, " + formatLong(h, 2) + ":" + formatLong(m, 2) + ":" + formatLong(s, 2);
    }

    /**
     * Liefert die Werte zur Netzwerk-Eigenschaften
     *
     * @return Die zugehörige Propertiesliste
     */
    public EntryList getNetworkProperties() {
        // This class always returns an empty list here.
        EntryList list = new EntryList();
        return list;
    }

    /**
     * Returns the server name.
     * 
     * @return Returns the serverName.
     */
    public String getServerName() {
        return mServerName;
    }

    /**
     * Liefert die Werte zur Server-Eigenschaften
     *
     * @return Die zugehörige Propertiesliste
     */
    public EntryList getServerProperties() {
        EntryList list = new EntryList();
        // Entry keys are the StatsEntry objects from statisticItemEntries, not strings. They are
        // printed through StatsEntry.toString, which yields the display name.
        list.add(statisticItemEntries.get(ITEM_SERVERNAME), mServerName);
        // Activation servers list the activation details instead of the plain server status.
        if (mServerType == TYPE_ACTIVATIONSERVER) {
            String state;
            // An unset activation status is listed as denied here, whereas getActivationStatus
            // returns null for it.
            if (mActivationStatus == null)
                state = NAME_DENIED;
            else
                state = mActivationStatus.booleanValue() ? NAME_ALLOWED : NAME_DENIED;

            list.add(statisticItemEntries.get(ITEM_ACTIVATIONSTATUS), state);
            list.add(statisticItemEntries.get(ITEM_ACTIVATION_THREAD_STATUS), mActivationThreadStatus);
            list.add(statisticItemEntries.get(ITEM_NEXT_ACTIVATION), mNextActivation);
            list.add(statisticItemEntries.get(ITEM_LAST_ACTIVATION_RESULT), mLastActivationResult);
        } else
            list.add(statisticItemEntries.get(ITEM_SERVERSTATUS), mServerStatus);

        list.add(statisticItemEntries.get(ITEM_WORKERCOUNT), String.valueOf(mWorkerCount));

        return list;
    }

    /**
     * Liefert die Werte zu den Statistik-Eigenschaften
     *
     * @return Die zugehörige Propertiesliste
     */
    public EntryList getStatisticsProperties() {
        EntryList list = new EntryList();
        list.add(statisticItemEntries.get(ITEM_SERVERTIME), formatServerTime(mServerTime));
        list.add(statisticItemEntries.get(ITEM_FINISHEDJOBSCOUNT), Long.toString(mFinishedJobsCount));
        list.add(statisticItemEntries.get(ITEM_SUCCESFULJOBSCOUNT), Long.toString(mSuccessfulJobsCount));
        // The activation failure count is listed only for activation servers.
        if (mServerType == TYPE_ACTIVATIONSERVER)
            list.add(statisticItemEntries.get(ITEM_ACTIVATION_ERROR_COUNT), Long.toString(mActivationErrorCount));

        // The ratio is stored as a fraction from 0 to 1 and scaled to a percentage only for
        // display.
        list.add(statisticItemEntries.get(ITEM_SUCCESSRATIO), getDblStr(mSuccessRatio * 100) + UNIT_PERCENTAGE);
        list.add(statisticItemEntries.get(ITEM_AVERAGESERVERUSAGE),
                getDblStr(mAverageServerUsage * 100) + UNIT_PERCENTAGE);
        list.add(statisticItemEntries.get(ITEM_AVERAGEWAITINGTIME), getDblStr(mAverageWaitingTime) + UNIT_MS);
        list.add(statisticItemEntries.get(ITEM_AVERAGEEXECUTINGTIME), getDblStr(mAverageExecutingTime) + UNIT_MS);
        list.add(statisticItemEntries.get(ITEM_AVERAGESERVINGTIME), getDblStr(mAverageServingTime) + UNIT_MS);
        list.add(statisticItemEntries.get(ITEM_AVERAGEINCOMINGTIME), getDblStr(mAverageIncomingTime) + UNIT_MS);
        list.add(statisticItemEntries.get(ITEM_WAITINGCOUNT), Long.toString(mWaitingCount));
        list.add(statisticItemEntries.get(ITEM_MAXWAITINGCOUNT), Long.toString(mMaxWaitingCount));
        list.add(statisticItemEntries.get(ITEM_EXECUTINGCOUNT), Long.toString(mExecutingCount));
        list.add(statisticItemEntries.get(ITEM_TOTALWAITINGTIME), Long.toString(mTotalWaitingTime) + UNIT_MS);
        list.add(statisticItemEntries.get(ITEM_TOTALEXECUTINGTIME), Long.toString(mTotalExecutingTime) + UNIT_MS);
        list.add(statisticItemEntries.get(ITEM_TOTALINCOMINGTIME), Long.toString(mTotalIncomingTime) + UNIT_MS);
        list.add(statisticItemEntries.get(ITEM_TOTALFORMATINGTIME), Long.toString(mTotalFormattingTime) + UNIT_MS);
        // Heap sizes are stored in bytes and converted to whole kilobytes only for display.
        list.add(statisticItemEntries.get(ITEM_JAVAHEAPSIZE), Long.toString(getKBytes(mJavaHeapSize)) + UNIT_KB);
        list.add(statisticItemEntries.get(ITEM_JAVAFREEMEMORY), Long.toString(getKBytes(mJavaFreeMemory)) + UNIT_KB);

        return list;
    }

    /**
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.clientserver.TaskResult#readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    @Override
    public void readFromStreamParser(StreamParser aStreamParser) throws StreamParserException {
        super.readFromStreamParser(aStreamParser);
        // Reads fields in the same order writeToStreamParser writes them, directly after the
        // TaskResult part.
        mServerId = aStreamParser.readStringData();
        mFinishedJobsCount = aStreamParser.readLongData();
        mSuccessfulJobsCount = aStreamParser.readLongData();
        mWaitingCount = aStreamParser.readLongData();
        mMaxWaitingCount = aStreamParser.readLongData();
        mExecutingCount = aStreamParser.readLongData();
        mTotalWaitingTime = aStreamParser.readLongData();
        mTotalExecutingTime = aStreamParser.readLongData();
        mAverageWaitingTime = aStreamParser.readDoubleData();
        mAverageExecutingTime = aStreamParser.readDoubleData();
        mAverageServingTime = aStreamParser.readDoubleData();
        mWorkerCount = aStreamParser.readIntData();
        mAverageServerUsage = aStreamParser.readDoubleData();
        mActualServerUsage = aStreamParser.readDoubleData();
        mSuccessRatio = aStreamParser.readDoubleData();
        mTotalIncomingTime = aStreamParser.readLongData();
        mAverageIncomingTime = aStreamParser.readDoubleData();

        mServerName = aStreamParser.readStringData();
        mJavaHeapSize = aStreamParser.readLongData();
        mJavaFreeMemory = aStreamParser.readLongData();
        mServerTime = aStreamParser.readLongData();
        mServerStatus = aStreamParser.readStringData();
        mServerType = aStreamParser.readIntData();

        mActivationStatus = aStreamParser.readBooleanData();

        mActivationThreadStatus = aStreamParser.readStringData();
        mTotalFormattingTime = aStreamParser.readLongData();
        // The Date cast requires that the writer stored a Date or null in this position.
        mNextActivation = (Date) aStreamParser.readObjectData();

        mLastActivationResult = aStreamParser.readStringData();
        mActivationErrorCount = aStreamParser.readLongData();
        mActivationServer = aStreamParser.readBooleanData();

        // These repository synchronisation values are sent with the stream but are not part of any
        // property list.
        mRepositorySynchronisationThreadStatus = aStreamParser.readStringData();
        mLastRepositorySynchronisationTime = (Date) aStreamParser.readObjectData();
        mLastRepositorySynchronisationResult = aStreamParser.readStringData();
        mCurrentlyActivatedPackage = aStreamParser.readStringData();

        // Only a completed read marks the statistics as available. reset clears this flag again.
        mAvailable = true;
    }

    /**
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.clientserver.TaskResult#writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    @Override
    public void writeToStreamParser(StreamParser aStreamParser) throws StreamParserException {
        super.writeToStreamParser(aStreamParser);
        // Field order and types must mirror readFromStreamParser exactly. Adding, removing or
        // reordering a field on one side shifts every later value on the other.
        aStreamParser.writeStringData(mServerId);
        aStreamParser.writeLongData(mFinishedJobsCount);
        aStreamParser.writeLongData(mSuccessfulJobsCount);
        aStreamParser.writeLongData(mWaitingCount);
        aStreamParser.writeLongData(mMaxWaitingCount);
        aStreamParser.writeLongData(mExecutingCount);
        aStreamParser.writeLongData(mTotalWaitingTime);
        aStreamParser.writeLongData(mTotalExecutingTime);
        aStreamParser.writeDoubleData(mAverageWaitingTime);
        aStreamParser.writeDoubleData(mAverageExecutingTime);
        aStreamParser.writeDoubleData(mAverageServingTime);
        aStreamParser.writeIntData(mWorkerCount);
        aStreamParser.writeDoubleData(mAverageServerUsage);
        aStreamParser.writeDoubleData(mActualServerUsage);
        aStreamParser.writeDoubleData(mSuccessRatio);
        aStreamParser.writeLongData(mTotalIncomingTime);
        aStreamParser.writeDoubleData(mAverageIncomingTime);

        aStreamParser.writeStringData(mServerName);
        aStreamParser.writeLongData(mJavaHeapSize);
        aStreamParser.writeLongData(mJavaFreeMemory);
        aStreamParser.writeLongData(mServerTime);
        aStreamParser.writeStringData(mServerStatus);
        aStreamParser.writeIntData(mServerType);

        // An unset activation status is written as false, so the receiver cannot tell unset from
        // denied.
        aStreamParser.writeBooleanData(mActivationStatus == null ? false : mActivationStatus.booleanValue());
        aStreamParser.writeStringData(mActivationThreadStatus);
        aStreamParser.writeLongData(mTotalFormattingTime);
        aStreamParser.writeObjectData(mNextActivation, 23);

        aStreamParser.writeStringData(mLastActivationResult);
        aStreamParser.writeLongData(mActivationErrorCount);
        aStreamParser.writeBooleanData(mActivationServer);

        aStreamParser.writeStringData(mRepositorySynchronisationThreadStatus);
        aStreamParser.writeObjectData(mLastRepositorySynchronisationTime, 23);
        aStreamParser.writeStringData(mLastRepositorySynchronisationResult);
        aStreamParser.writeStringData(mCurrentlyActivatedPackage);
    }

    /**
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.clientserver.StreamParseable#getStreamParseableId()
     */
    @Override
    public int getStreamParseableId() {
        // The stream type id of this class, used by the stream parser to identify it.
        return 3015;
    }

    protected void appendEntryList(StringBuffer buffer, EntryList list) {
        Iterator it = list.iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // For entries built by the property getters, the key is a StatsEntry, so this prints
            // its name. String.valueOf prints a null value, such as an unset next activation time,
            // as "null".
            String key = entry.getKey().toString();
            String value = String.valueOf(entry.getValue());
            buffer.append(key + " = " + value + "\n");
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.clientserver.TaskResult#toString(java.lang.String)
     */
    @Override
    public String toString(String aIndent) {
        // Writes one "name = value" line per entry, with network, server and statistics groups in
        // that order.
        StringBuffer result = new StringBuffer();
        appendEntryList(result, getNetworkProperties());
        appendEntryList(result, getServerProperties());
        appendEntryList(result, getStatisticsProperties());
        return result.toString();
    }

    // helper classes for lists of the statistics containing entry name
    // description and unit
    public static class StatsEntry {
        String mName;
        String mDescription;
        String mUnits;

        StatsEntry(String name, String desc, String units) {
            mName = name;
            mDescription = desc;
            mUnits = units;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getUnits() {
            return mUnits;
        }

        @Override
        public String toString() {
            // appendEntryList relies on this returning the display name, since it prints keys with
            // toString.
            return getName();
        }
    }

    /**
     * A mutable key and value pair used as the element type of EntryList. get casts every element
     * to this type.
     */
    static class PropertyEntry implements Map.Entry {
        Object mKey;
        Object mValue;

        PropertyEntry(Object key, Object value) {
            mKey = key;
            mValue = value;
        }

        @Override
        public Object getKey() {
            return mKey;
        }

        @Override
        public Object getValue() {
            return mValue;
        }

        @Override
        public Object setValue(Object object) {
            Object old = mValue;
            mValue = object;
            return old;
        }

        @Override
        public boolean equals(Object object) {
            // Equality is identity, so two entries with equal key and value are not equal to each
            // other.
            return super.equals(object);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

    }

    /**
     * A list of key and value pairs that keeps insertion order and allows the same key more than
     * once.
     */
    public static class EntryList extends ArrayList {
        public void add(Object key, Object value) {
            add(new PropertyEntry(key, value));
        }

        public Object get(Object key) {
            Iterator it = iterator();
            while (it.hasNext()) {
                PropertyEntry entry = (PropertyEntry) it.next();

                // Keys are matched with the key's own equals. StatsEntry does not override it, so
                // a lookup succeeds only with the same instance. The first matching entry wins.
                if (entry.getKey().equals(key))
                    return entry.getValue();
            }
            return null;
        }
    }

    /**
     * Every ITEM_ key used by the property getters needs an entry here; otherwise its label is
     * looked up as null.
     */
    protected void initStatisticProperties() {
        statisticItemEntries.put(ITEM_SERVERNAME, new StatsEntry(
            ENTRY_SERVERNAME,
            "name of the server computer.",
            UNIT_NONE
        ));
        statisticItemEntries.put(ITEM_ACTIVATIONSTATUS, new StatsEntry(
            "activation status",
            "Status of the activation engine.",
            UNIT_NONE
        ));
        statisticItemEntries.put(ITEM_ACTIVATION_THREAD_STATUS, new StatsEntry(
            "activation thread status",
            "Status of the main thread of activation engine.",
            UNIT_NONE
        ));

        statisticItemEntries.put(ITEM_SERVERSTATUS, new StatsEntry(
            "server status",
            "Status of the server.",
            UNIT_NONE
        ));

        statisticItemEntries.put(ITEM_WORKERCOUNT, new StatsEntry(
            "worker threads",
            "Number of server workers. Each worker can serve one job. The workers work simultaneously.",
            UNIT_NONE
        ));
        // The value is formatted by formatServerTime, so no unit is attached.
        statisticItemEntries.put(ITEM_SERVERTIME, new StatsEntry(
            "running for",
            "Time left since the server was started.",
            UNIT_NONE
        ));
        statisticItemEntries.put(ITEM_FINISHEDJOBSCOUNT, new StatsEntry(
            "jobs finished",
            "Number of all finished jobs since the server has started.",
            UNIT_NONE
        ));
        statisticItemEntries.put(ITEM_SUCCESFULJOBSCOUNT, new StatsEntry(
            "jobs finished successfully",
            "Number of the jobs succesfully finished.",
            UNIT_NONE
        ));
        statisticItemEntries.put(ITEM_SUCCESSRATIO, new StatsEntry(
            "success ratio",
            "Ratio of succesfully finished jobs from all processed ones.",
            UNIT_PERCENTAGE
        ));
        statisticItemEntries.put(ITEM_AVERAGESERVERUSAGE, new StatsEntry(
            "average server usage",
            "Ratio of the time the server is not fully used and the time the server is executing a job.",
            UNIT_PERCENTAGE
        ));

        statisticItemEntries.put(ITEM_AVERAGEWAITINGTIME, new StatsEntry(
            "average waiting time",
            "Average delay the job is waiting in a queue for being served.",
            UNIT_MS
        ));
        statisticItemEntries.put(ITEM_AVERAGEEXECUTINGTIME, new StatsEntry(
            "average executing time",
            "Average execution time per job.",
            UNIT_MS
        ));
        statisticItemEntries.put(ITEM_AVERAGESERVINGTIME, new StatsEntry(
            "average job serving time",
            "Average job serving time. Contains the time the job waits in a queue plus the time the job is executed.",
            UNIT_MS
        ));
        statisticItemEntries.put(ITEM_AVERAGEINCOMINGTIME, new StatsEntry(
            "average incoming time",
            "Average delay between the jobs. The time when server is waiting for job.",
            UNIT_MS
        ));

        statisticItemEntries.put(ITEM_WAITINGCOUNT, new StatsEntry(
            "jobs waiting",
            "Number of jobs waiting in a queue for being served.",
            UNIT_NONE
        ));
        statisticItemEntries.put(ITEM_MAXWAITINGCOUNT, new StatsEntry(
            "max jobs waiting",
            "Maximum of waiting jobs ever. Since last reset of the statistics.",
            UNIT_NONE
        ));
        statisticItemEntries.put(ITEM_EXECUTINGCOUNT, new StatsEntry(
            "jobs being executed",
            "Number of jobs currently being executed.",
            UNIT_NONE
        ));

        statisticItemEntries.put(ITEM_TOTALWAITINGTIME, new StatsEntry(
            "total waiting time",
            "Sum of all the time the jobs were waiting in a queue for being served.",
            UNIT_MS
        ));
        statisticItemEntries.put(ITEM_TOTALEXECUTINGTIME, new StatsEntry(
            "total executing time",
            "Sum of all the time spent by executing jobs.",
            UNIT_MS
        ));
        statisticItemEntries.put(ITEM_TOTALINCOMINGTIME, new StatsEntry(
            "total incoming time",
            "Sum of all the time the server was waiting for jobs.",
            UNIT_MS
        ));
        statisticItemEntries.put(ITEM_TOTALFORMATINGTIME, new StatsEntry(
            "total kernel formatting time",
            "Sum of all the time spent in M/TEXT runtime by formating.",
            UNIT_MS
        ));

        statisticItemEntries.put(ITEM_JAVAHEAPSIZE, new StatsEntry(
            "JVM heap size",
            "The size of the memory currently allocated by the Java virtual machine.",
            UNIT_KB
        ));
        statisticItemEntries.put(ITEM_JAVAFREEMEMORY, new StatsEntry(
            "JVM free memory",
            "The size of free memory in the Java virtual machine.",
            UNIT_KB
        ));
        statisticItemEntries.put(ITEM_NEXT_ACTIVATION, new StatsEntry(
            "next activation time",
            "The time when the next scheduled activation will be performed.",
            UNIT_NONE
        ));

        statisticItemEntries.put(ITEM_LAST_ACTIVATION_RESULT, new StatsEntry(
            "last activation result",
            "The result of the last performed activation.",
            UNIT_NONE
        ));

        statisticItemEntries.put(ITEM_ACTIVATION_ERROR_COUNT, new StatsEntry(
            "activation failures",
            "Number of all failed activations since the server has started.",
            UNIT_NONE
        ));
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        this.mServerId = serverId;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public void setAvailable(boolean available) {
        this.mAvailable = available;
    }

    public String getRepositorySynchronisationThreadStatus() {
        return mRepositorySynchronisationThreadStatus;
    }

    public void setRepositorySynchronisationThreadStatus(String repositorySynchronisationThreadStatus) {
        this.mRepositorySynchronisationThreadStatus = repositorySynchronisationThreadStatus;
    }

    public Date getLastRepositorySynchronisationTime() {
        return mLastRepositorySynchronisationTime;
    }

    public void setLastRepositorySynchronisationTime(Date lastRepositorySynchronisationTime) {
        this.mLastRepositorySynchronisationTime = lastRepositorySynchronisationTime;
    }

    public String getLastRepositorySynchronisationResult() {
        return mLastRepositorySynchronisationResult;
    }

    public void setCurrentlyActivatedPackage(String pCurrentlyActivatedPackage) {
        // null is stored as an empty string, matching the value set by reset.
        this.mCurrentlyActivatedPackage = pCurrentlyActivatedPackage == null ? "" : pCurrentlyActivatedPackage;
    }

    public String getCurrentlyActivatedPackage() {
        return mCurrentlyActivatedPackage;
    }

}
