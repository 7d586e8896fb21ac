/*
 * Splits a label text with '&' markers into the displayed label, the mnemonic character and its
 * index in that label. A single '&' marks the character after it, which is upper-cased, while "&&"
 * stands for a literal '&'. With several markers the last one wins, and a trailing lone '&' is
 * dropped. For example, "Save &As" gives label "Save As", char 'A' and index 5.
 */
package de.dorrevia.mtext.util.localization;

public class MnemonicsParser
{

    String mLabel;

    /**
     * Stays a space, and the index stays -1, when no single marker is found, as for "A&&B".
     */
    char mMnemonicChar = ' ';

    int mMnemonicIndex = -1;

    public MnemonicsParser(String aString)
    {
        if (aString.indexOf('&') > -1)
        {
            StringBuffer s = new StringBuffer(aString.length());
            boolean andFound = false;

            int mnemonicIndex = -1;

            for (int i = 0; i < aString.length(); i++)
            {
                char c = aString.charAt(i);
                if (c == '&')
                {
                    if (andFound)
                    {
                        s.append('&');
                        andFound = false;
                    }
                    else
                        andFound = true;
                }
                else
                {
                    if (andFound)
                    {
                        mnemonicIndex = s.length();
                        mMnemonicChar = Character.toUpperCase(c);
                        andFound = false;
                    }

                    s.append(c);
                }
            }

            mLabel = s.toString();

            if (mnemonicIndex < s.length())
                mMnemonicIndex = mnemonicIndex;
        }
        else
        {
            mLabel = aString;
        }
    }

    public String getLabel()
    {
        return mLabel;
    }

    public char getMnemonicChar()
    {
        return mMnemonicChar;
    }

    public int getMnemonicIndex()
    {
        return mMnemonicIndex;
    }
}
