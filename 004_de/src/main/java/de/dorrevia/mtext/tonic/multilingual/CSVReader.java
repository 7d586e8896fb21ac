/*
 * Splits CSV text into rows of cell strings, one row per readLine call. The read position is kept
 * between calls, so the caller loops until null. A cell is either loose text or enclosed in double
 * quotes; inside quotes, separators, line breaks, spaces and tabs are kept, and a doubled quote
 * becomes one quote. A leading byte order mark is skipped on the first call.
 */
package de.dorrevia.mtext.tonic.multilingual;

import java.util.ArrayList;
import java.util.List;

class CSVReader
{
    private final char mSeparator;
    private final String mString;
    /**
     * Index of the next character to read; it persists across readLine calls. The finally block
     * advances it for every character, including the line break that ends a row, so the next call
     * starts on the following line.
     */
    private int mPosition = 0;

    CSVReader(char separator, String text)
    {
        mSeparator = separator;
        mString = text;
    }

    List<String> readLine()
    {
        int length = mString.length();
        if(mPosition == 0 && length > 0)
        {
            // erste Zeile - BOM entfernen
            if(mString.charAt(0) == 0xfeff)
            {
                mPosition++;
            }
        }

        List<String> strings = new ArrayList<>();
        StringBuilder buffer = new StringBuilder(128);

        // inString is true while a cell is open, and quotationMark is '"' for a quoted cell and 0
        // for loose text. separatorNeeded is true just after a quoted cell closes, so the
        // separator that follows adds no empty cell.
        boolean inString = false;
        char quotationMark = 0;
        boolean separatorNeeded = false;

        parsing: while(mPosition < length)
        {
            char c = mString.charAt(mPosition);

            try
            {
                // String-Begrenzer "
                if (c == '"')
                {
                    if (inString)
                    {
                        if (quotationMark == '"')
                        {
                            // " innerhalb einer "-Begrenzten String: erwarte weiteres "
                            if ((mPosition + 1 < length) && (mString.charAt(mPosition + 1) == '"'))
                            {
                                mPosition++;

                                // Anführungszeichen doppelt --> Sonderbehandlung
                                buffer.append(c);
                            }
                            else
                            {
                                // String mit " beendet
                                strings.add(buffer.toString());
                                buffer.setLength(0);

                                inString = false;
                                separatorNeeded = true;
                                continue;
                            }
                        } else
                        {
                            // in losem Text wird " als normales Zeichen übernommen
                            buffer.append(c);
                        }
                    } else
                    {
                        // neuen "-Begrenzten String beginnen
                        separatorNeeded = false;
                        inString = true;
                        quotationMark = '"';
                    }
                }
                // Zeilenumbruch
                else if (c == '\n' || c == '\r')
                {
                    // CR and LF each end a row on their own. With a CRLF ending, the next call
                    // stops at the LF and returns an empty row.
                    if (inString && quotationMark != 0)
                    {
                        // in " begrenzten String -> hinzufügen
                        buffer.append(c);
                    }
                    else
                    {
                        // Zeilenumbruch: String und Zeile beenden
                        break parsing;
                    }
                }
                else if(quotationMark != 0 && (c == '\t' || c == ' '))
                {
                    // in " begrenzten String -> white-spaces ("\t\s") anfügen
                    if(inString)
                    {
                        // Outside a cell, spaces and tabs are dropped here only after a quoted
                        // cell has set quotationMark, which stays '"' until loose text starts.
                        // Before any quoted cell in the row, they start loose text instead.
                        buffer.append(c);
                    }
                }
                // Separatorzeichen
                else if (c == mSeparator)
                {
                    if (inString)
                    {
                        if (quotationMark == 0)
                        {
                            // lose-Textbegrenzung: String beenden
                            strings.add(buffer.toString());
                            buffer.setLength(0);

                            inString = false;
                            separatorNeeded = false;
                        }
                        else
                        {
                            // in " begrenzten String -> hinzufügen
                            buffer.append(c);
                        }
                    }
                    else
                    {
                        // Two separators in a row, or one at the start of a row, give an empty
                        // cell. Example: a,,b gives "a", "", "b".
                        if (!separatorNeeded)
                        {
                            // kein String: leeren String ablegen
                            strings.add("");
                        }
                        separatorNeeded = false;
                    }
                }
                else
                {
                    // sonstige Zeichen
                    if (!inString)
                    {
                        // neuen losen Text beginnen
                        separatorNeeded = false;
                        // quotationMark 0 marks loose text, in which quotes, spaces and tabs are
                        // kept as ordinary characters.
                        quotationMark = 0;
                        inString = true;
                    }
                    buffer.append(c);
                }
            }
            finally
            {
                mPosition++;
            }
        }

        // A cell still open at the line break or at the end of text is kept. An unclosed quoted
        // cell takes everything up to the end of text. A separator at the end of a row adds no
        // trailing empty cell.
        if(inString)
        {
            if(quotationMark == 0)
            {
                // String ohne Anführungszeichen
                strings.add(buffer.toString());
            }
            else
            {
                // String beendet sich nicht korrekt
                strings.add(buffer.toString());
            }
        }

        // Returns null only once the text is used up and no cell was found. A blank line before
        // the end returns an empty list instead.
        if(strings.isEmpty() && mPosition >= mString.length())
        {
            return null;
        }

        return strings;
    }
}
