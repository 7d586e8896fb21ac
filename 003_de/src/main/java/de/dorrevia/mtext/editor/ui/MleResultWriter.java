/*
 * A Writer that splits the characters written to it into lines. It adds to the supplied list each
 * line that falls between a ".DSC GUI JEdInf: Mle Start" line and a matching End line. The marker
 * lines themselves are not stored. The collecting state persists across write calls, so several
 * Start/End blocks append to the same list.
 */
package de.dorrevia.mtext.editor.ui;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

class MleResultWriter extends Writer
{
    private boolean mCollect;
    private final StringBuffer mCurrentLine = new StringBuffer();
    private final ArrayList mResult;

    public MleResultWriter(ArrayList result)
    {
        mResult = result;
    }

    public void close() throws IOException
    {
        // A final line without a trailing newline is still processed when the writer is closed.
        if (mCurrentLine.length() > 0)
        {
            processLine(mCurrentLine.toString());
        }
    }

    public void flush() throws IOException
    {
    }

    public void write(char[] cbuf, int off, int len) throws IOException
    {
        for(int i=off;i<off + len;i++)
        {
            switch(cbuf[i])
            {
                case '\n' :
                    processLine(mCurrentLine.toString());
                    mCurrentLine.setLength(0);
                    break;

                // Dropping carriage returns lets CRLF-terminated input produce the same lines as
                // LF-terminated input.
                case '\r' :
                    // ignore
                    break;

                default :
                    mCurrentLine.append(cbuf[i]);
                    break;
            }
        }
    }

    private void processLine(String line)
    {
        if (mCollect)
        {
            if (".DSC GUI JEdInf: Mle End".equals(line))
            {
                mCollect = false;
            }
            else
            {
                mResult.add(line);
            }
        }
        else
        {
            if (".DSC GUI JEdInf: Mle Start".equals(line))
            {
                mCollect = true;
            }
        }
    }
}
