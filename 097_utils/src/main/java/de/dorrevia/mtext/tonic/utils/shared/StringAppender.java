/*
 * Collects text in an internal StringBuilder, in the style of PrintStream print/println calls.
 * Line breaks use the platform line separator, and toString returns everything appended so far.
 * printStackTrace writes an exception and each cause in the same layout as
 * Throwable.printStackTrace.
 */
package de.dorrevia.mtext.tonic.utils.shared;

public class StringAppender {

    private final StringBuilder mSb = new StringBuilder();

    /**
     * If the line.separator property is not set, "\n" is used instead.
     */
    private final String mLineSeparator = System.getProperty("line.separator", "\n");

    public void append(String value) {
        mSb.append(value);
    }

    public void println() {
        mSb.append(mLineSeparator);
    }

    public void println(String value) {
        append(value);
        println();
    }

    public void print(Object obj) {
        append(String.valueOf(obj));
    }

    public void println(Object obj) {
        print(obj);
        println();
    }

    // see Throwable.printStackTrace for java.lang.Throwable:
    public void printStackTrace(Throwable e) {
        // This follows getCause() from e down to the last non-null cause, writing one header block
        // per throwable.
        for (Throwable ex = e; ex != null; ex = ex.getCause()) {
            // append header line, for example "Caused by: java.lang.RuntimeException: ....."
            if (ex != e) {
                append("Caused by: ");
            }
            // println(Object) writes ex.toString(), which is the class name followed by the
            // message, and then a separator.
            println(ex);
            // append stack trace elements:
            for (StackTraceElement ste : ex.getStackTrace()) {
                // Each stack frame goes on its own line, with a tab and "at " in front.
                println("\tat " + ste);
            }
        }
    }

    @Override
    public String toString() {
        return mSb.toString();
    }
}
