/*
 * Routes application log output through a named logger from LogFactory, or to the console when no
 * logger is set. The class-load block creates that logger from the "de_dorrevia_mdo_log" system
 * property, and init or setLog can replace it later. Every output method checks the shared mLog
 * first and maps the local 0–7 scale to a Level. Only when mLog is null does it fall back to
 * System.err for error levels and System.out for levels up to mVerbose. A deprecated pair,
 * addMessage and the list-based log, collects table rows and pads them to common column widths.
 */
package de.dorrevia.moms.mdo.util.debug;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.mdo.exceptions.ApplicationException;
import de.dorrevia.moms.mdo.logging.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class Debug {
    public static final int EL_MIN = 0; // Minimum debug level
    public static final int EL_MAX = 7; // Maximum debug level
    public static final int EL_ALL = EL_MAX; // Alle Protokollmeldungen werden ausgegeben
    public static final int EL_TRACELOW = 6;
    public static final int EL_TRACE = 5; // Selbst auferlegte Protokollierung (im normalen Betreib uninteressant wie Sockelverbindung OK, Parsen erfolgreich
    public static final int EL_INFO = 4; // Informationsmeldungen (im normalen Betrieb uninteressant
    public static final int EL_WARNING = 3; // Siginfikante Fehlersituation im System (im normalen Betrieb evtl. von Interesse)
    public static final int EL_ERROR = 2;
    public static final int EL_FATAL = 1;
    public static final int EL_DEFAULT = EL_MIN; // Standard bei Loggings
    private static Log mLog = null; // Instanz eines Loggers
    /**
     * Only filters console output; once mLog is set, every message goes to the logger whatever
     * this value is.
     */
    private static int mVerbose = EL_ALL;
    static {
        try {
            // Runs at class load, so mLog is still null here; a failure is reported through the
            // console branch of message.
            setLog(createLog(System.getProperty("de_dorrevia_mdo_log")));
        } catch (ApplicationException ex) {
            message("Problems with creating Logging : "+ex.toString(), EL_ERROR);
        }
    }

    private static Log createLog(String pLoggerName) throws ApplicationException {
        Log logNew;
        try {
            logNew = LogFactory.getLog(pLoggerName);
        }catch(Throwable ex){
            // The caller also receives an ApplicationException, so a failure at class load prints
            // two error lines.
            message("Logging system can not be created. Probably missing settings in serie_m : "+ex.toString(), EL_ERROR);
            throw new ApplicationException();
        }
        return logNew;
    }

    /**
     * Values outside 1–7, including EL_MIN and therefore EL_DEFAULT, map to Level.OFF.
     */
    private static Level priority2Level(int pPriority_p){
        switch(pPriority_p){
            case Debug.EL_FATAL:    return Level.FATAL;
            case Debug.EL_ERROR:    return Level.ERROR;
            case Debug.EL_WARNING:  return Level.WARN;
            case Debug.EL_INFO: return Level.INFO;
            case Debug.EL_TRACE: return Level.DEBUG;
            case Debug.EL_TRACELOW: return Level.TRACE;
            // EL_ALL equals EL_MAX (7), so both 6 and 7 map to TRACE.
            case Debug.EL_ALL:     return Level.TRACE;
            default:                        return Level.OFF;
        }
    }
    public static void init(String pLoggerName_p) throws ApplicationException {
        setLog(createLog(pLoggerName_p));
    }

    public static void init(String pLoggerName_p, String pPropertyFilename_p) throws ApplicationException {
        setLog(createLog(pLoggerName_p));
    }

    public static void verbose(int pVerbose_p){
        mVerbose = pVerbose_p;
    }

    public static void warn(String pText_p, Object... pArgs_p) {
        String lText = Message.message(pText_p, pArgs_p);
        if (mLog != null) {
            mLog.log(priority2Level(EL_WARNING), lText);
        } else if (EL_WARNING <= mVerbose) {
            System.out.println(lText);
        }
    }

    public static void info(String pText_p, Object... pArgs_p) {
        String lText = Message.message(pText_p, pArgs_p);
        if (mLog != null) {
            mLog.log(priority2Level(EL_INFO), lText);
        } else if (EL_INFO <= mVerbose) {
            System.out.println(lText);
        }
    }

    // Ausgabe einer Einzelzeile
    public static void message(String pMessage_p, int pELnLevel_p) {
        // StringTokenizer skips consecutive delimiters, so "a\n\nb" logs "a" and "b" and drops the
        // empty line, and an empty message logs nothing.
        StringTokenizer st = new StringTokenizer(pMessage_p != null ? pMessage_p : "NULL", "\n");
        while (st.hasMoreTokens()) {
            String lzHelp = st.nextToken();
            if (mLog != null) {
                mLog.log(priority2Level(pELnLevel_p), lzHelp);
            } else if (EL_ERROR >= pELnLevel_p) {
                System.err.println(lzHelp);
            } else if (pELnLevel_p <= mVerbose) {
                System.out.println(lzHelp);
            }
        }
    }

    // Ausgabe einer Einzelzeile uber ein spezielles Log
    public static void message(String pCatchWithName_p, String pMessage_p, int pELnLevel_p) {
        try {
            // Looks up the named logger a second time for the actual call instead of reusing the
            // first result.
            if (LogFactory.getLog(pCatchWithName_p) != null) {
                LogFactory.getLog(pCatchWithName_p).log(priority2Level(pELnLevel_p), pMessage_p);
            } else if (EL_ERROR >= pELnLevel_p) {
                System.err.println(pMessage_p);
            } else if (pELnLevel_p <= mVerbose) {
                System.out.println(pMessage_p);
            }
        } catch (Throwable e) {
            // Any failure in the lookup or the call is reported at EL_ERROR, and then the original
            // text goes to System.out without any level check.
            message("log error : " + e.toString(), EL_ERROR);
            System.out.println(pMessage_p);
        }
    }

    // Mehrzeiilge Ausgabe
    public static void messageFormated(String pMessage_p, int pELnLevel_p) {
        // pMessage_p must be non-null, because StringReader rejects null. readLine also splits on
        // "\r" and "\r\n", which message alone would not.
        BufferedReader br = new BufferedReader(new StringReader(pMessage_p));
        try {
            String lzHelp;
            lzHelp = br.readLine();
            while (lzHelp != null) {
                message(lzHelp, pELnLevel_p);
                lzHelp = br.readLine();
            }
        } catch (IOException e) {
            message("Message formated error: " + e.toString(), EL_ERROR);
        }
    }

    public static void reportException(String pMessage_p, Throwable pThrowable_p, int pELnLevel_p) {
        // The dashed line is appended to the message text, so with a logger it becomes part of the
        // logged message.
        String lMessage = pMessage_p + "\n----------------------------------------------";
        if (mLog != null) {
            mLog.log(priority2Level(pELnLevel_p), lMessage, pThrowable_p);
        } else if (EL_ERROR >= pELnLevel_p) {
            System.err.println(lMessage);
            // Both console branches print the stack trace to System.err, even when the message
            // itself went to System.out.
            pThrowable_p.printStackTrace(System.err);
        } else if (pELnLevel_p <= mVerbose) {
            System.out.println(lMessage);
            pThrowable_p.printStackTrace(System.err);
        }
    }

    public static void reportException(String pMessage_p, Throwable pThrowable_p){
        reportException(pMessage_p, pThrowable_p, EL_ERROR);
    }
    public static void log(String pText_p, int pELnLevel_p) {
        message(Message.message(pText_p), pELnLevel_p);
    }

    public static void log(String pText_p, Object pArg1_p, int pELnLevel_p) {
        message(Message.message(pText_p, pArg1_p), pELnLevel_p);
    }

    public static void log(String pText_p, Object pArg1_p, Object pArg2_p, int pELnLevel_p) {
        message(Message.message(pText_p, pArg1_p, pArg2_p), pELnLevel_p);
    }

    public static void log(String pText_p, Object pArg1_p, Object pArg2_p, Object pArg3_p, int pELnLevel_p) {
        message(Message.message(pText_p, pArg1_p, pArg2_p, pArg3_p), pELnLevel_p);
    }

    /**
     * The array is spread as separate format arguments rather than passed as one argument.
     */
    public static void log(String pText_p, Object[] pArgs_p, int pELnLevel_p){
        message(Message.message(pText_p, pArgs_p), pELnLevel_p);
    }

    public static void log(String pText_p, int pArg1_p, int pELnLevel_p) {
        message(Message.message(pText_p, pArg1_p), pELnLevel_p);
    }

    public static void log(String pText_p, int pArg1_p, int pArg2_p, int pELnLevel_p) {
        message(Message.message(pText_p, pArg1_p, pArg2_p), pELnLevel_p);
    }

    public static void log(String pText_p, int[] pArgs_p, int pELnLevel_p) {
        // Each element of the int array is passed as its own argument.
        message(Message.message(pText_p, (Object[]) ArrayUtils.toObject(pArgs_p)), pELnLevel_p);
    }


    @Deprecated
    public static void addMessage(String[] pTextRow_p, List<String[]> pRows_p, List<Integer> pFixWidthes_p){
        // Uses a single minimum width of 0, so each column is only as wide as its widest text.
        addMessage(pTextRow_p, pRows_p, pFixWidthes_p, 0);
    }

    @Deprecated
    public static void addMessage(String[] pTextRow_p, List<String[]> pRows_p, List<Integer> pFixWidthes_p, int ... pMinimumWidthes_p){
        // Minimum widths repeat by column index modulo their count, so at least one must be given.
        int            lLength = pMinimumWidthes_p.length;
        // Fixierte Spaltenbreite ermittle
        if( pFixWidthes_p.isEmpty() ){
            // Seeds the width list once, on the first row, with one minimum per column of that
            // row.
            for( int i = 0;i < pTextRow_p.length;i++ ){
                pFixWidthes_p.add(pMinimumWidthes_p[i % lLength]);
            }
        }
        // Fixierte Spaltenbreiten ermitteln
        for (int i = 0; i < pTextRow_p.length; i++) {
            String lText       = pTextRow_p[i];
            Integer lFixWidth  = pFixWidthes_p.get(i);
            // A null cell counts as 4 characters, the length of "NULL" that log later prints for
            // it.
            int     lTextWidth = (lText != null) ? lText.length() : 4;
            // With minimums {3,5} and row {"ab", null, "abcdef"}, the widths become 3, 5 and 6.
            lTextWidth         = (lTextWidth<pMinimumWidthes_p[i%lLength]) ? pMinimumWidthes_p[i%lLength] : lTextWidth;
            if( lFixWidth == null || lFixWidth < lTextWidth ){
                // Widths only grow, so after all rows each entry holds the widest cell seen in
                // that column.
                pFixWidthes_p.set(i, lTextWidth);
            }
        }
        // Merken
        pRows_p.add(pTextRow_p);
    }

    @Deprecated
    public static void log(String pText_p, List<String[]> pRows_p, List<Integer> pFixWidthes_p, int pELnLevel_p){
        log(pText_p, pRows_p, pFixWidthes_p, true, pELnLevel_p);
    }

    @Deprecated
    public static void log(String pText_p, List<String[]> pRows_p, List<Integer> pFixWidthes_p, boolean pRightAlign_p, int pELnLevel_p){
        // The rows are padded in place, so the caller's arrays hold the padded cells afterwards.
        for( String[] haRow:pRows_p ){
            for( int i = 0;i < haRow.length;i++ ){
                Integer lFixWidth = pFixWidthes_p.get(i);
                if( pRightAlign_p ) {
                    // true pads with spaces on the right via rightPad; false pads on the left.
                    haRow[i] = StringUtils.rightPad((haRow[i] == null) ? "NULL" : haRow[i], lFixWidth);
                }else{
                    haRow[i] = StringUtils.leftPad((haRow[i] == null) ? "NULL" : haRow[i], lFixWidth);
                }
            }
            // haRow is a String[], so this resolves to the Object[] overload, and each padded cell
            // becomes its own format argument.
            Debug.log(pText_p, haRow, pELnLevel_p);
        }
    }

    /**
     getter for attribute mLog 
     * 
     * @return Value of mLog
     */
    public static Log getLog(){
        return mLog;
    }

    /**
     setter for attribute mLog
     * 
     * @param pLog_p Value of mLog
     */
    public static void setLog(Log pLog_p){
        mLog = pLog_p;
    }

    public static boolean isDebugEnabled(){
        // Needs a logger to be set; with mLog null this call fails instead of consulting mVerbose.
        return mLog.isDebugEnabled();
    }

    public static boolean isTraceEnabled(){
        return mLog.isTraceEnabled();
    }
}
