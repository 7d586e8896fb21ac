/*
 * Collects diagnostic text lines and writes them lazily to a temporary tonicDiag*.log file. Once
 * the file cannot be created or written, it switches to warnings in the Eclipse log. println
 * drives everything: it opens the file on first use, and reportException funnels whole exception
 * trees through it.
 */
package de.dorrevia.mtext.tonic.workbench.diagnostic.builder;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Class for handling DiagnosticPackageBuilder protocol entries.
 * Protocol entries are written to a temporary log file. When the
 * log file cannot be created, the protocol information is written
 * to the Eclipse log file instead.
 */
class Protocol
{
    private File mFile;

    private PrintWriter mOut;

    /**
     * Once set, it stays true, so every later line goes to the Eclipse log instead of the file.
     */
    private boolean mWriteLog;


    public Protocol()
    {
    }

    public void open()
    {
        if (mFile == null)
        {
            try
            {
                mFile = File.createTempFile("tonicDiag", ".log");
                mOut = new PrintWriter(mFile, StandardCharsets.UTF_8);
            }
            catch (final IOException e)
            {
                mFile = null;
                mWriteLog = true;
            }
        }
    }

    public void printSeparator()
    {
        println("-----------------------------------------------------------------------------------------------------");
    }

    public void println(final String text)
    {
        if (!mWriteLog)
        {
            open();
            // open() may have failed and switched to the Eclipse log
            if (mOut != null)
            {
                mOut.println(text);
                // checkError flushes the writer and reports any earlier write failure. The line
                // that failed then also goes to the Eclipse log below, so it is not lost.
                if (mOut.checkError())
                {
                    mWriteLog = true;
                }
            }
        }

        if (mWriteLog)
        {
            CommonPlugin.logWarning(getClass(), text);
        }
    }

    public void reportException(final String message, final Throwable e)
    {
        printSeparator();
        internalReportException(message, e);
    }

    /**
     * Prints the message, the exception and its stack frames, then recurses into the cause and
     * into each suppressed exception, each with its own heading line. Only reportException prints
     * the separator, and only once.
     */
    private void internalReportException(final String message, final Throwable e)
    {
        println(message);
        println(e.toString());

        for (final StackTraceElement st : e.getStackTrace())
        {
            println(st.toString());
        }

        if (e.getCause() != null)
        {
            internalReportException("Caused by " + e.getCause(), e.getCause());
        }

        for (final Throwable s : e.getSuppressed())
        {
            internalReportException("Supressed exception " + s, s);
        }
    }

    public void close()
    {
        if (mOut != null)
        {
            mOut.close();
            mOut = null;
        }
    }

    /**
     * Null until the first line is written, or when the temporary file could not be created.
     */
    public File getProtocolFile()
    {
        return mFile;
    }
}
