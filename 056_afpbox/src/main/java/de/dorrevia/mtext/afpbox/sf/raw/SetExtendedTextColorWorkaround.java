/*
 * Scans the padded data of a PRESENTATION_TEXT_DATA field for any byte equal to one of two command
 * bytes that is directly followed by the seven bytes of BROKEN_DATA. It logs one warning per match
 * with the match's offset and the current thread's stack. detectBrokenSEC drives the search,
 * calling findBrokenSEC repeatedly and resuming one byte past each hit; the field is only read,
 * never changed.
 */
package de.dorrevia.mtext.afpbox.sf.raw;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

/**
 * Erkennt in Presentation-Text-Daten Set-Extended-Text-Color-Befehle mit
 * fehlerhaften CMYK-Daten (Größe der ersten Komponente ist 0) und protokolliert
 * diese als Warnung.
 */
public final class SetExtendedTextColorWorkaround
{
    private final static Log log = LogFactory.getLog(SetExtendedTextColorWorkaround.class);
    private final static byte SEC_COMMAND_NO_CHAIN = (byte)0x80;
    private final static byte SEC_COMMAND_CHAIN = (byte)0x81;
    private final static byte[] BROKEN_DATA = new byte[]{0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00};

    private SetExtendedTextColorWorkaround()
    {
    }

    public static void detectBrokenSEC(StructuredField field)
    {
        if (field == null)
        {
            return;
        }
        if (field.mTypeID != SFTypeIDs.PRESENTATION_TEXT_DATA)
        {
            return;
        }
        // A null mDataWithPadding makes findBrokenSEC return -1, so nothing is logged.
        int pos = findBrokenSEC(field.mDataWithPadding, 0);
        while (pos >= 0)
        {
            // Hier wurde die "broken"-SEC erkannt.
            StringBuilder message = new StringBuilder("Detected broken CMYK SEC command (1st component size is 0) \n");
            message.append("(command starts at ");
            message.append(pos);
            message.append(" of PTX data). \n");
            message.append(getStackTrace());
            log.warn(message.toString());
            // Resuming at pos + 1 rather than past the pattern also reports overlapping matches;
            // the loop ends once -1 comes back.
            pos = findBrokenSEC(field.mDataWithPadding, pos + 1);
        }
    }

    private static int findBrokenSEC(byte[] source, int start)
    {
        boolean isFound;

        if (source == null)
        {
            return -1;
        }
        // A match needs the command byte plus the seven pattern bytes, so with source length 8
        // only index 0 can match, and anything shorter returns -1.
        if (start + BROKEN_DATA.length + 1 > source.length)
        {
            return -1;
        }
        final int stop = source.length - BROKEN_DATA.length - 1;

        for (int indexMain = start; indexMain <= stop; indexMain++)
        {
            if ((source[indexMain] == SEC_COMMAND_CHAIN) || (source[indexMain] == SEC_COMMAND_NO_CHAIN))
            {
                isFound = true;
                for (int indexInner = 0; indexInner < BROKEN_DATA.length; indexInner++)
                {
                    // Offset +1 skips the command byte itself.
                    if (source[indexMain + indexInner + 1] != BROKEN_DATA[indexInner])
                    {
                        isFound = false;
                        break;
                    }
                }
                if (isFound)
                {
                    return indexMain;
                }
            }
        }
        return -1;
    }

    private static String getStackTrace()
    {
        StringBuilder result = new StringBuilder();
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack)
        {
            result.append(element.toString());
            result.append('\n');
        }
        return result.toString();
    }
}
