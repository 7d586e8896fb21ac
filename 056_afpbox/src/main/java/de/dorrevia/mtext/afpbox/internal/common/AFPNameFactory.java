/*
 * Generates 8-character names made of a fixed prefix followed by a counter of digits and capital
 * letters that starts at all '0's. newName hands out the current value and then advances it; once
 * every counter position has wrapped, later calls throw.
 */
package de.dorrevia.mtext.afpbox.internal.common;

import java.util.Arrays;

public class AFPNameFactory
{
    private static final int NAME_LENGTH = 8;

    private final String mPrefix;
    char[] mNextName;

    public AFPNameFactory(String prefix)
    {
        mPrefix = prefix;
        mNextName = Arrays.copyOf(mPrefix.toCharArray(), NAME_LENGTH);
        Arrays.fill(mNextName, mPrefix.length(), NAME_LENGTH, '0');
    }

    public String newName()
    {
        if (mNextName == null)
        {
            throw new IllegalStateException(String.format("Too many generated resource names, prefix: %s", FormatUtil.formatString(mPrefix)));
        }

        String newName = new String(mNextName);
        next();

        return newName;
    }

    private void next()
    {
        int index = NAME_LENGTH - 1;
        do
        {
            // Counts in base 36: '9'+1 is ':' and becomes 'A', and 'Z' wraps to '0' and carries
            // left, e.g. with prefix "AB": AB000009 -> AB00000A and AB00000Z -> AB000010.
            ++mNextName[index];
            if (mNextName[index] > 'Z')
            {
                mNextName[index] = '0';
                --index;
            }
            else
            {
                if (mNextName[index] == ':')
                {
                    mNextName[index] = 'A';
                }
                return;
            }
        } while (index >= mPrefix.length());

        // all name positions overflowed
        mNextName = null;
    }
}
