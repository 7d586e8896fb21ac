/*
 * Passes text on to a target Writer while rewriting the encoding in a leading XML declaration to
 * UTF-8. A three-state machine in checkNextChar handles one char at a time: xmlCheck matches the
 * start of the output against "<?xml", xmlHeader buffers the rest of the declaration up to '>',
 * and done means no more checking. The write methods feed chars through checkNextChar until the
 * state is done and then write straight through. flush and close are passed to the target.
 */
package de.dorrevia.mtext.charset;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLCharsetConvertWriter extends Writer
{
    private final static String QUOTE = "\"";
    private final static String ENCODING_ATTR = "encoding=";
    private final Writer mTarget;
    private final static String TARGET_ENCODING = "UTF-8";
    /**
     * Each writer starts in xmlCheck, and the state only moves forward, so only the very start of
     * the output is examined.
     */
    private State mState = State.xmlCheck;
    /**
     * Counts how many chars of "<?xml" have matched so far.
     */
    private int mCheckingPos;
    /**
     * Holds the text after "<?xml" up to, but not including, the closing '>'; null outside the
     * xmlHeader state.
     */
    private StringBuilder mXmlHeader;
    private final static String XML_HEADER = "<?xml";

    private enum State
    {
        xmlCheck, xmlHeader, done
    }

    public XMLCharsetConvertWriter (Writer target)
    {
        mTarget = target;
    }

    private final static Pattern ENCODING_VALUE = Pattern.compile("encoding[ \t\r\n]*=[ \t\r\n]*");

    private static int findEncodingValue (StringBuilder header)
    {
        Matcher matcher = ENCODING_VALUE.matcher(header);
        return matcher.find() ? matcher.end() : -1;
    }

    private void checkNextChar (char c) throws IOException
    {
        switch (mState)
        {
            case xmlCheck:
                // A mismatch anywhere ends checking, so "<?xmX" passes through unchanged. Matching
                // chars are written at once, so "<?xml" reaches the target before the buffered
                // header body does.
                if (XML_HEADER.charAt(mCheckingPos) == c)
                {
                    mCheckingPos++;
                    if (mCheckingPos == XML_HEADER.length())
                    {
                        mState = State.xmlHeader;
                        mXmlHeader = new StringBuilder();
                    }
                }
                else
                    mState = State.done;

                mTarget.write(c);
                break;

            case xmlHeader:
                // The first '>' ends the header, even one inside a quoted value.
                if (c == '>')
                {
                    mState = State.done;

                    // Looks for the first encoding followed by '=', with whitespace allowed around
                    // it; idx is then at the quote.
                    int idx = findEncodingValue(mXmlHeader);
                    if (idx > -1)
                    {
                        if (idx < mXmlHeader.length())
                        {
                            char quote = mXmlHeader.charAt(idx);
                            // For example, a buffer holding " version='1.0'
                            // encoding='ISO-8859-1'?" is written with the value replaced by UTF-8
                            // and the single quotes kept; if there is no closing quote, the header
                            // is written unchanged.
                            if (quote == '\'' || quote == '"')
                            {
                                for (int i = idx + 1 ; i < mXmlHeader.length() ; i++)
                                {
                                    if (mXmlHeader.charAt(i) == quote)
                                    {
                                        String encoding = mXmlHeader.substring(idx + 1, i);

                                        // The comparison is case-sensitive, so "utf-8" is also
                                        // rewritten, to "UTF-8".
                                        if (!encoding.equals(TARGET_ENCODING))
                                        {
                                            mXmlHeader.delete(idx + 1, i);
                                            mXmlHeader.insert(idx + 1, TARGET_ENCODING);
                                        }
                                        break;
                                    }
                                }
                            }

                            mTarget.append(mXmlHeader);
                        }
                    }
                    else
                    {
                        // Inserts before the last buffered char, which is the '?' of "?>", so "
                        // version=\"1.0\"?" becomes " version=\"1.0\" encoding=\"UTF-8\"?".
                        int ins = mXmlHeader.length() - 1;
                        mXmlHeader.insert(ins, ' ' + ENCODING_ATTR + QUOTE + TARGET_ENCODING
                                                    + QUOTE);
                        mTarget.append(mXmlHeader);
                    }

                    mTarget.write(c);
                    mXmlHeader = null;
                }
                else
                    mXmlHeader.append(c);
                break;
        }
    }

    public void write (char[] cbuf, int off, int len) throws IOException
    {
        if (mState != State.done)
        {
            for (int i = 0 ; i < len ; i++)
            {
                // Once the header is finished partway through the array, the rest of the slice
                // goes to the target in one call.
                if (mState == State.done)
                {
                    mTarget.write(cbuf, off + i, len - i);
                    break;
                }
                checkNextChar(cbuf[i + off]);
            }
        }
        else
            mTarget.write(cbuf, off, len);
    }

    public void write (int c) throws IOException
    {
        // The int is cast to char for checking, so only its low 16 bits count, as with
        // Writer.write(int).
        if (mState == State.done)
            mTarget.write(c);
        else
            checkNextChar((char)c);
    }

    public void flush () throws IOException
    {
        mTarget.flush();
    }

    public void close () throws IOException
    {
        mTarget.close();
    }
}
