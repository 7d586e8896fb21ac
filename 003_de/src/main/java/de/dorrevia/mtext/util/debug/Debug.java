/*
 * Routes diagnostic messages and exceptions either to a pluggable ILogger or, when none is set, to
 * the console. The static initializer tries to build a logger from the de_dorrevia_mtext_log
 * system property, and init can later replace it once with a named logger. Without a logger,
 * messages at ERROR or more severe go to System.err, and milder ones go to System.out only up to
 * the VERBOSE threshold. All state is static and shared by the whole JVM. A nested OutputStream
 * adapter turns written text into one log message per line.
 */
package de.dorrevia.mtext.util.debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;

public class Debug
{
    /**
     * Priorities run from 0 to 7, and a lower number is more severe.
     */
    public static final int EL_MIN = 0;

    public static final int EL_MAX = 7;

    public static final int EL_ALL = 7;

    public static final int EL_TRACELOW = 6;

    public static final int EL_TRACE = 5;

    public static final int EL_INFO = 4;

    public static final int EL_WARNING = 3;

    public static final int EL_ERROR = 2;

    public static final int EL_FATAL = 1;

    public static final int EL_NONE = 0;

    public static final int EL_DEFAULT = EL_MIN;

    /**
     * Indexed by priority, so index 0 yields "LOG: " and index 7 yields "LOGALL: ".
     */
    private final static String LEVEL_NAMES[] = { "LOG: ", "FATAL: ","ERROR: ", "WARNING: ", "INFO: ","TRACE: ",
            "TRACELOW: ", "LOGALL: " };

    private static volatile ILogger LOGGER;

    private static volatile String LOG_NAME = null;

    /**
     * Used only when no logger is set. At the default WARNING (3), priorities 1 to 3 print and
     * INFO (4) and above are dropped.
     */
    private static int VERBOSE = EL_WARNING;

    private static String mServerImplementationVersion = "";

    private static String mClientImplementationVersion = "";

    static {
        String logName = System.getProperty("de_dorrevia_mtext_log");
        // If creation fails, createLog reports the failure through message while LOGGER is still
        // null, so it goes to System.err, and then the logger stays null.
        setLog( createLog(logName) );
    }

    private static ILogger createLog( String name )
    {
        try {
            // Any Throwable is caught, so a failure here never breaks class initialization and
            // only leaves console output in place.
            return DorreViaLogger.createLog(name);
        } catch( Throwable t ) {
            message( "createLog failed: " + t.toString(), EL_ERROR );
            return null;
        }
    }

    public static void init( String name )
    {
        // Only the first non-empty name is accepted; later calls are ignored once LOG_NAME is set.
        if ( name != null && name.length() > 0 && LOG_NAME == null )
        {
            LOG_NAME = name;
            setLog( createLog(name) );
        }
    }

    /***************************************************************************
     * set your implementation version
     *
     * @param serverImplementationVersion
     */
    public static void setServerImplementationVersion( String serverImplementationVersion )
    {
        mServerImplementationVersion = serverImplementationVersion;
    }

    /***************************************************************************
     * set your implementation version
     *
     * @param clientImplementationVersion
     */
    public static void setClientImplementationVersion( String clientImplementationVersion )
    {
        mClientImplementationVersion = clientImplementationVersion;
    }

    public static boolean isTraceEnabled()
    {
        if ( LOGGER != null )
        {
            return LOGGER.isDebugEnabled();
        }
        else
        {
            // Without a logger, trace counts as enabled only when VERBOSE is at least TRACE (5),
            // which the default WARNING is not.
            if ( VERBOSE >= EL_TRACE )
            {
                return true;
            }
        }
        return false;
    }

    private static String priorityName( int priority )
    {
        // Out-of-range priorities fall back to "LOG: ", so priority 9 or -1 prints with the same
        // prefix as 0.
        if ( priority < 0  )
        {
            return LEVEL_NAMES[0];
        }
        if ( priority >= LEVEL_NAMES.length )
        {
            return LEVEL_NAMES[0];
        }
        return LEVEL_NAMES[priority];
    }

    /***************************************************************************
     * Write a debug message of the given priority to the logging stream.
     *
     * @param s
     * @param priority
     */
    public static void message( String s, int priority )
    {
        if ( LOGGER != null )
        {
            LOGGER.log( priority, s );
        }
        else
        {
            // This test uses the raw priority, so EL_NONE (0) and negative values also print to
            // System.err instead of being suppressed.
            if ( priority <= EL_ERROR )
            {
                System.err.print( priorityName( priority ) );
                System.err.println( s );
            }
            else
            {
                if ( priority <= VERBOSE )
                {
                    System.out.print( priorityName( priority ) );
                    System.out.println( s );
                }
            }
        }
    }

    /***************************************************************************
     * Write each line of the given message with the defined priority to
     * the logging stream.
     *
     * @param s The multiline message.
     * @param priority The message priority.
     */
    public static void messageFormated( String s, int priority )
    {
        // readLine splits on LF, CR or CRLF, so "a\r\nb" becomes two messages; an empty string
        // logs nothing.
        BufferedReader in = new BufferedReader(new StringReader(s));
        try
        {
            String line = in.readLine();
            while( line != null )
            {
                message( line, priority );
                line = in.readLine();
            }
        }
        catch( IOException e )
        {
            message( "Message formated error: " + e.toString(), EL_ERROR );
        }
    }

    /***************************************************************************
     * Report a serious exception, including its causes and suppressed exceptions.
     *
     * @param t Serious exception to report
     * @param priority is the priority level of this exception message
     *
     */
    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings( "ERRMSG" )
    public static void reportException( String msg, Throwable t, int priority )
    {
        // The logger receives the Throwable itself, so a stack trace can appear from the logger
        // rather than from this method.
        if ( LOGGER != null )
        {
            LOGGER.log( priority, msg, t );
        }
        else
        {
            if ( priority <= EL_ERROR )
            {
                System.err.print( priorityName( priority ) );
                System.err.println( msg );
                if ( t != null )
                {
                    t.printStackTrace( System.err );
                }
            }
            else
            {
                if ( priority <= VERBOSE )
                {
                    System.out.print( priorityName( priority ) );
                    System.out.println( msg );
                    if ( t != null )
                    {
                        t.printStackTrace( System.err );
                    }
                }
            }
        }

        // This runs for both output paths, and each cause and suppressed exception is reported at
        // the same priority through a recursive call that walks its own causes in turn.
        if (t!=null) {
            if( t.getCause() != null ) {
                reportException("Caused by", t.getCause(), priority);
            }
            Throwable[] suppressed = t.getSuppressed();
            for( Throwable s: suppressed ) {
                reportException("Suppressed exception", s, priority );
            }
        }
    }

    /***************************************************************************
     * Report a serious exception with priority EL_ERROR.
     *
     * @param t Serious exception to report
     *
     */
    public static void reportException( String msg, Throwable t )
    {
        reportException( msg, t, EL_ERROR );
    }

    /***************************************************************************
     * report the version of mtext of the server.
     *
     * @param level
     */
    public static void reportServerImplementationVersion( int level )
    {
        message( "Server implementation version: " + mServerImplementationVersion, level );
    }

    /***************************************************************************
     * report the version of mtext of the client.
     *
     * @param level
     */
    public static void reportClientImplementationVersion( int level )
    {
        message( "Client implementation version: " + mClientImplementationVersion, level );
    }

    public static void warnException( String msg, Throwable t )
    {
        // t must be non-null. Only the innermost cause is kept, and its stack trace is not
        // printed.
        while ( t.getCause() != null )
        {
            t = t.getCause();
        }
        // For a message "Load failed" and a root cause FileNotFoundException with message "x", the
        // result is "Load failed Caused by java.io.FileNotFoundException: x".
        String message = String.format( "%s Caused by %s: %s", msg, t.getClass().getName(), t.getMessage() );
        message( message, EL_WARNING );
    }

    public static ILogger getLog(){
        return LOGGER;
    }

    /**
     * Passing null returns message and reportException to console output.
     */
    public static void setLog( ILogger log ){
        LOGGER = log;
    }

    /***************************************************************************
     * report dumps all active threads and logs a stacktrace to the debug log
     *
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void reportThreads()
    {
        try {
            // activeCount is an estimate taken before enumerate fills the array, so the thread
            // count and the array contents may differ.
            int cnt = Thread.activeCount();
            Thread[] threads = new Thread[cnt];
            Thread.enumerate( threads );
            Class thClass = Thread.class;
            // getStackTrace is looked up reflectively
            Method getTraceMethod;
            try
            {
                getTraceMethod = thClass.getMethod("getStackTrace");
            }
            catch( NoSuchMethodException ex)
            {
                message( "Unable to list threads. Please use at least java version 1.5.", EL_WARNING );
                return;
            }
            message( "Listing of threads.", EL_WARNING );
            // Any exception thrown while listing threads is swallowed by the outer catch, so
            // output may stop partway through without notice.
            for ( int i = 0; i < cnt; i++ )
            {
                message( "========= " + threads[i] + " =========", EL_WARNING );
                StackTraceElement[] trace = (StackTraceElement[])getTraceMethod.invoke( threads[i] );
                for ( int j = 0; j < trace.length; j++ )
                {
                    message( trace[j].toString(), EL_WARNING );
                }
            }
        }
        catch (Throwable t)
        {
            // don't throw
        }
    }

    /**
     * Adapts a byte stream to the log by buffering bytes until a newline arrives and then logging
     * the buffered bytes as one message at a fixed priority.
     */
    private static class ScriptLogger extends OutputStream {
        private final int mLogLevel;
        /**
         * Holds the bytes of the current line, which is still incomplete.
         */
        private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();

        ScriptLogger(int logLevel) {
            mLogLevel = logLevel;
        }

        // 0xD für CR, 0xA für LF
        @Override
        public void write( int b ) throws IOException {
            // LF ends a line and CR is dropped, so "a\r\nb" logs "a" while "b" stays buffered
            // until a later LF, flush or close.
            switch(b) {
                case 10:
                    // LF
                    writeLine();
                    break;
                case 13:
                    // CR
                    break;
                default:
                    mLine.write( b );
            }
        }

        @Override
        public void flush() throws IOException {
            // Every call with buffered bytes logs them as a line, so an explicit flush in mid-line
            // splits that line in two.
            if ( mLine.size() > 0 ) {
                writeLine();
            }
        }

        private void writeLine() throws IOException {
            // The bytes are decoded as UTF-8 only when the whole line is complete, so a multi-byte
            // character split across several write calls is still decoded correctly.
            String text = new String(mLine.toByteArray(), "UTF-8");
            Debug.message( text, mLogLevel );
            // Clearing the buffer here keeps the next line from repeating this text.
            mLine.reset();
        }

        @Override
        public void close() throws IOException {
            // Without this step, a final line that has no trailing newline would never be logged.
            flush();
            super.close();
        }
    }

    /**
     * @param logLevel one of the EL_ priority constants
     * @return a stream that logs each written line with the given priority
     */
    public static OutputStream createLogStream( int logLevel ) {
        return new ScriptLogger(logLevel);
    }

    public static String getSimpleClassName( Class clazz ){
        String name;
        String className;
        className = clazz.getName();
        // Everything after the last dot is kept, so "a.b.Outer$Inner" gives "Outer$Inner", and a
        // class with no package keeps its full name.
        int i = className.lastIndexOf('.');
        if ( i > -1 )
        {
            name = className.substring( i + 1 );
        }
        else
        {
            name = className;
        }
        return name;
    }
}
