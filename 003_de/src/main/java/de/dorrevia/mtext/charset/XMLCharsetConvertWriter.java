/*
 * Rewrites the encoding declaration in a leading XML header to UTF-8 while passing all other
 * characters through to the wrapped writer. The first characters are compared one by one with
 * "<?xml". Once that prefix has matched, the rest of the header is held back until '>' arrives,
 * then it is edited and written out. After that, or as soon as the prefix fails to match, every
 * write goes straight to the target.
 */
package de.dorrevia.mtext.charset;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLCharsetConvertWriter extends Writer {

    private final static String QUOTE = "\"";

    private final static String ENCODING_ATTR = "encoding=";

    private final Writer mTarget;

    private final static String TARGET_ENCODING = "UTF-8";

    private static enum State {
        xmlCheck, xmlHeader, done
    };

    /**
     * Moves only forward, from xmlCheck to xmlHeader to done. Once it is done, it never returns to
     * an earlier state.
     */
    private State mState = State.xmlCheck;

    /**
     * Number of "<?xml" characters matched so far, which is also the index of the next expected
     * character.
     */
    private int mCheckingPos;

    /**
     * Characters after "<?xml" up to, but not including, '>'. It is null outside the xmlHeader
     * state.
     */
    private StringBuilder mXmlHeader;

    private final static String XML_HEADER = "<?xml";

    /**
     * Writes if xmlheader encoding other than UTF-8 a UTF-8 conform XMLHeader.
     * If no encoding attribute exists, one will be added.
     */
    public XMLCharsetConvertWriter(Writer target) {
        mTarget = target;
    }

    /**
     * end() of a match points just past '=' and any whitespace, which is the opening quote of the
     * value.
     */
    private final static Pattern ENCODING_VALUE = Pattern.compile("encoding[ \t\r\n]*=[ \t\r\n]*");

    private static int findEncodingValue(StringBuilder header) {
        Matcher matcher = ENCODING_VALUE.matcher(header);
        return matcher.find() ? matcher.end() : -1;
    }

    private void checkNextChar(char c) throws IOException {
        switch (mState) {
            case xmlCheck:
                // Matched prefix characters are written at once, so only the part after "<?xml" is
                // ever buffered. A mismatch at any position, as "<!DOCTYPE" at index 1, ends
                // checking.
                if (XML_HEADER.charAt(mCheckingPos) == c) {
                    mCheckingPos++;
                    if (mCheckingPos == XML_HEADER.length()) {
                        mState = State.xmlHeader;
                        mXmlHeader = new StringBuilder();
                    }
                } else
                    mState = State.done;
                mTarget.write(c);
                return;
            case xmlHeader:
                if (c == '>') {
                    mState = State.done;
                    // The first "encoding" followed by '=' (whitespace allowed around it) is found. The original
                    // quote character is kept, so encoding='ISO-8859-1' becomes encoding='UTF-8'.
                    int idx = findEncodingValue(mXmlHeader);
                    if (idx > -1) {
                        if (idx < mXmlHeader.length()) {
                            char quoteChar = mXmlHeader.charAt(idx);
                            // Example: ` version="1.0" encoding="ISO-8859-1"?` has its value
                            // replaced between the quotes. The comparison is case-sensitive, so
                            // "utf-8" is rewritten too.
                            if (quoteChar == '\'' || quoteChar == '"')
                                for (int i = idx + 1; i < mXmlHeader.length(); i++)
                                    if (mXmlHeader.charAt(i) == quoteChar) {
                                        String encoding = mXmlHeader.substring(idx + 1, i);
                                        if (!encoding.equals(TARGET_ENCODING)) {
                                            mXmlHeader.delete(idx + 1, i);
                                            mXmlHeader.insert(idx + 1, TARGET_ENCODING);
                                        }
                                        break;
                                    }
                            mTarget.append(mXmlHeader);
                        }
                    } else {
                        // The attribute is inserted before the last buffered character, normally
                        // the '?' of "?>". So ` version="1.0"?` becomes ` version="1.0"
                        // encoding="UTF-8"?`.
                        int insertAt = mXmlHeader.length() - 1;
                        mXmlHeader.insert(insertAt, " " + ENCODING_ATTR + QUOTE + TARGET_ENCODING
                                + QUOTE);
                        mTarget.append(mXmlHeader);
                    }

                    // '>' is never buffered, so it is written here after the header.
                    mTarget.write(c);
                    mXmlHeader = null;
                } else
                    mXmlHeader.append(c);
                return;
        }
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (mState != State.done) {
            for (int i = 0; i < len; i++) {
                // When the state turns done in the middle of a chunk, the rest of the chunk, from
                // the current character on, goes out in one call.
                if (mState == State.done) {
                    mTarget.write(cbuf, off + i, len - i);
                    return;
                } else
                    checkNextChar(cbuf[i + off]);
            }
        } else
            mTarget.write(cbuf, off, len);
    }

    @Override
    public void write(int c) throws IOException {
        // Only the low 16 bits of c are kept by the cast to char.
        if (mState == State.done)
            mTarget.write(c);
        else
            checkNextChar((char) c);
    }

    @Override
    public void flush() throws IOException {
        mTarget.flush();
    }

    @Override
    public void close() throws IOException {
        mTarget.close();
    }
}
