/*
 * Builds CSV text line by line in one buffer that starts with a byte order mark, quoting every
 * cell and doubling the quotes inside it, which CSVReader undoes.
 */
package de.dorrevia.mtext.tonic.multilingual;

import java.util.List;

class CSVWriter
{
    private final char mSeparator;
    private final StringBuilder mBuffer = new StringBuilder("\uFEFF");

    CSVWriter(char separator)
    {
        mSeparator = separator;
    }

    void encodeLine(List<String> parts)
    {
        boolean first = true;

        for(String part : parts)
        {
            if(first)
            {
                first = false;
            }
            else
            {
                mBuffer.append(mSeparator);
            }

            mBuffer.append('"');
            mBuffer.append(part.replace("\"", "\"\""));
            mBuffer.append('"');
        }

        // Every line ends with LF, the last one included.
        mBuffer.append('\n');
    }

    @Override
    public String toString()
    {
        return mBuffer.toString();
    }
}
