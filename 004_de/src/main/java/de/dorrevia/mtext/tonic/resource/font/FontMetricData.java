/*
 * Holds the glyph widths and vertical metrics of one font style, and scales them from thousandths
 * of the font size to a requested size. Widths for characters below 0x100 live in a direct
 * 256-entry table. Higher characters sit in a sorted char array with a parallel width array,
 * searched by binary search. The constructor fills both from an initial FontMetric, updateFrom
 * later merges further code pages into them, and the list of UnicodeRanges records which pages are
 * loaded. When a character has no width and lies outside every loaded page, getCharWidth and
 * hasChar pass this instance and the character to the optional UpdateCallback.
 */
package de.dorrevia.mtext.tonic.resource.font;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.font.FontMetric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FontMetricData implements FontMetrics
{
    /**
     * Called synchronously from getCharWidth and hasChar; both have already decided their result
     * before the call, so any width it adds is seen only by later lookups.
     */
    public interface UpdateCallback
    {
        void retrieveCodePage(FontMetricData source, char requestedChar);
    }

    /**
     * Indexed directly by character code 0x00–0xff; an entry of 0 means no width is known, which
     * getCharWidth and hasChar treat as missing.
     */
    private final int[] mBasicCharWidths = new int[256];
    /**
     * Parallel to mExtendedChars, so entry i is the width of mExtendedChars[i]; both stay null
     * until a character of 0x100 or above is loaded.
     */
    private int[] mExtendedCharWidths;
    private char[] mExtendedChars;
    private final int mDefaultCharWidth;
    private final int mLeading;
    private final int mAscent;
    private final int mDescent;
    private final String mFontFamily;
    private final int mUnderlinePos;
    private final int mUnderlineWidth;

    /**
     * Code pages whose data has been loaded; a character inside one of them without a width is
     * reported as absent rather than triggering another retrieval, and updateFrom uses it to skip
     * pages already merged.
     */
    private final List<UnicodeRange> mUnicodeRanges;

    private final UpdateCallback mUpdater;

    public FontMetricData(FontMetric fontMetric, UpdateCallback updater)
    {
        mDefaultCharWidth = fontMetric.getDefaultCharWidth();
        mLeading = fontMetric.getLeading();
        mAscent = fontMetric.getAscent();
        mDescent = fontMetric.getDescent();
        mFontFamily = fontMetric.getFontFamily();
        mUnderlinePos = fontMetric.getUnderlineOffset();
        mUnderlineWidth = fontMetric.getUnderlineThickness();
        mUnicodeRanges = new ArrayList<>(1);
        mUnicodeRanges.add(UnicodeRange.forIdentifier(fontMetric.getUnicodeRange()));

        // The string and the list are parallel: position i of the string pairs with element i of
        // the list.
        String chars = fontMetric.getChars();
        List<Integer> charWidth = fontMetric.getCharWidths();
        for (int i = 0; i < chars.length(); i++)
        {
            char ch = chars.charAt(i);

            // A later duplicate of a low code overwrites the earlier width.
            if (ch < 0x100)
            {
                mBasicCharWidths[ch] = charWidth.get(i);
                continue;
            }

            // assumption: the ch's are already sorted:
            mExtendedChars = chars.substring(i).toCharArray();
            mExtendedCharWidths = new int[mExtendedChars.length];
            for (int j = 0; j < mExtendedChars.length; j++)
            {
                mExtendedCharWidths[j] = charWidth.get(i + j);
            }
            break;
        }

        mUpdater = updater;
    }

    @Override
    public final int getCharWidth(char ch, int fontSize)
    {
        // A mapped result of 0 (unset table entry) or -1 (not found) falls through to the
        // soft-hyphen and no-break-space substitutions.
        int charWidth = getMappedCharWidth(ch);
        if (charWidth <= 0)
        {
            charWidth = getSpecialCharWidth(ch);

            // for faster access the special char width is stored in the appropriate mapping table
            if ((charWidth > 0) && (ch < 0x100))
            {
                // Both substituted characters are below 0x100, so after the first call the next
                // lookup finds the width directly in the table.
                mBasicCharWidths[ch] = charWidth;
            }
        }

        // Only high characters still at -1 trigger a retrieval; a low character with no width, or
        // a high one stored with width 0, returns -1 without one.
        if (ch > 0xff && charWidth == -1 && mUpdater != null)
        {
            // check, if available in unicode ranges:
            boolean avail = false;
            for (UnicodeRange range : mUnicodeRanges)
            {
                if (range.hasCharacter(ch))
                {
                    avail = true;
                    break;
                }
            }

            // try to dynamically update with the text service:
            if (!avail)
                mUpdater.retrieveCodePage(this, ch);
        }

        // Integer division truncates: a width of 556 at fontSize 10 gives 5560 / 1000 = 5.
        return charWidth > 0 ? charWidth * fontSize / 1000 : -1;
    }

    /**
     * Returns 1 for a positive table width or any extended entry. It returns 0 when the character
     * is missing but its page is loaded. Otherwise it returns -1 after asking the updater, which
     * here happens even below 0x100, unlike getCharWidth.
     */
    @Override
    public int hasChar(char ch)
    {
        if (ch < 0x100)
        {
            if (mBasicCharWidths[ch] > 0)
                return 1;
        }
        else if (mExtendedCharWidths != null)
        {
            int len = mExtendedChars.length - 1;
            int min = 0;
            int max = len;

            while (min <= max)
            {
                int mid = (min + max) >>> 1;
                char midVal = mExtendedChars[mid];

                if (midVal < ch)
                    min = mid + 1;
                else if (midVal > ch)
                    max = mid - 1;
                else
                    return 1;
            }
        }

        for (UnicodeRange range : mUnicodeRanges)
        {
            if (range.hasCharacter(ch))
                return 0;
        }

        // already load unicode range of requested char:
        if (mUpdater != null)
            mUpdater.retrieveCodePage(this, ch);
        return -1;
    }

    /**
     * Returns the raw stored width without substitution: the table value (possibly 0) below 0x100,
     * the binary-search match above, or -1 when absent or when no extended data exists.
     */
    private int getMappedCharWidth(char ch)
    {
        int charWidth;

        if (ch < 0x100)
            charWidth = mBasicCharWidths[ch];
        else if (mExtendedCharWidths != null)
        {
            int len = mExtendedChars.length - 1;
            int min = 0;
            int max = len;

            charWidth = -1;
            while (min <= max)
            {
                int mid = (min + max) >>> 1;
                char midVal = mExtendedChars[mid];

                if (midVal < ch)
                    min = mid + 1;
                else if (midVal > ch)
                    max = mid - 1;
                else
                {
                    charWidth = mExtendedCharWidths[mid];
                    break;
                }
            }
        }
        else
            charWidth = -1;

        return charWidth;
    }

    @Override
    public int getDefaultCharWidth(char ch, int fontSize)
    {
        // The character is ignored; only the font-wide default is scaled.
        return mDefaultCharWidth * fontSize / 1000;
    }

    @Override
    public final int getAscent(int fontSize)
    {
        return mAscent * fontSize / 1000;
    }

    @Override
    public final int getDescent(int fontSize)
    {
        return mDescent * fontSize / 1000;
    }

    @Override
    public final int getLeading(int fontSize)
    {
        return mLeading * fontSize / 1000;
    }

    @Override
    public final int getLineHeight(int fontSize)
    {
        // Taking the absolute descent makes a stored -200 and +200 give the same result: leading
        // 200, ascent 800, descent -200 at size 12 gives 1200 * 12 / 1000 = 14.
        return (mLeading + mAscent + Math.abs(mDescent)) * fontSize / 1000;
    }

    @Override
    public String getFontFamily()
    {
        return mFontFamily;
    }

    /**
     * Maps U+00AD to the width of '-' and U+00A0 to that of ' '; other characters give -1, and an
     * unset base width gives 0, so getCharWidth still treats both as missing.
     */
    private Integer getSpecialCharWidth(char ch)
    {
        int charWidth;

        switch (ch) {
            case '\u00ad':
                charWidth = getMappedCharWidth('-');
                break;

            case '\u00a0':
                charWidth = getMappedCharWidth(' ');
                break;

            default:
                charWidth = -1;
        }

        return charWidth;
    }

    @Override
    public int getUnderlineOffset(int fontSize)
    {
        // The absolute value yields a positive offset whatever sign the stored position has.
        return Math.abs(mUnderlinePos) * fontSize / 1000;
    }

    @Override
    public int getUnderlineThickness(int fontSize)
    {
        return mUnderlineWidth * fontSize / 1000;
    }

    /**
     * Returns the list itself, so changes by the caller affect hasChar, getCharWidth and
     * updateFrom.
     */
    Collection<UnicodeRange> getUnicodeRanges()
    {
        return mUnicodeRanges;
    }

    /**
     * Lists table codes from 33 up with a positive width for which Utils.isUnicodeControl is
     * false, followed by every extended character in sorted order, including those stored with
     * width 0.
     */
    public char[] getAvailableCharacters()
    {
        final int len2 = mExtendedCharWidths == null ? 0 : mExtendedChars.length;
        // Sized for the worst case and trimmed by Arrays.copyOf at the end.
        final char[] result = new char[mBasicCharWidths.length + len2];
        int len = 0;

        // Starting at 33 skips codes 0 to 32, which includes the space.
        int j = 33;
        while (j < mBasicCharWidths.length)
        {
            if (mBasicCharWidths[j] > 0 && !Utils.isUnicodeControl((char) j))
                result[len++] = (char) j;

            j++;
        }

        if (mExtendedChars != null)
        {
            System.arraycopy(mExtendedChars, 0, result, len, mExtendedChars.length);
            len += mExtendedChars.length;
        }

        return Arrays.copyOf(result, len);
    }

    /**
     * codepage indexes STANDARD_RANGES, so it must be 0 to 3; after resetUnicodeRanges empties the
     * list, the filter is skipped and every character is returned.
     */
    public char[] getAvailableCharacters(int codepage)
    {
        final char[] chars = getAvailableCharacters();

        if (mUnicodeRanges.size() <= 0)
            return chars;

        final UnicodeRange range = UnicodeRange.STANDARD_RANGES[codepage];
        final char[] result = new char[chars.length];
        int j = 0;
        for (char c : chars)
        {
            if (range.hasCharacter(c))
                result[j++] = c;
        }

        return Arrays.copyOf(result, j);
    }

    /**
     * A page whose identifier is already listed is ignored, so repeated callbacks for one page add
     * nothing. Low codes overwrite table entries, and the input's extended tail, which must be
     * ascending as in the constructor, is merged with the existing sorted arrays.
     */
    public void updateFrom(FontMetric fontMetric)
    {
        final UnicodeRange codePage = UnicodeRange.forIdentifier(fontMetric.getUnicodeRange());
        if (mUnicodeRanges.contains(codePage))
            return;

        mUnicodeRanges.add(codePage);

        String chars = fontMetric.getChars();
        List<Integer> charWidth = fontMetric.getCharWidths();

        for (int i = 0; i < chars.length(); i++)
        {
            char ch = chars.charAt(i);

            if (ch < 0x100)
            {
                mBasicCharWidths[ch] = charWidth.get(i);
                continue;
            }

            // The remaining input from i onward is the whole extended tail of this page.
            int newSize = chars.length() - i;
            int oldSize = mExtendedChars == null ? 0 : mExtendedChars.length;

            char[] newChars = new char[oldSize + newSize];
            int[] newCharWidths = new int[oldSize + newSize];

            // merge the sorted existing and new extended chars
            int k = 0;
            int l = 0;
            for (int j = 0; j < newChars.length; j++)
            {
                // Takes the old entry while it is strictly smaller than the next new one, or once
                // the new ones are used up; on equal codes the new entry goes first. Example: old
                // {0x100, 0x200} and new {0x150} give {0x100, 0x150, 0x200}.
                if (k < oldSize && (l >= newSize || mExtendedChars[k] < chars.charAt(i + l)))
                {
                    newChars[j] = mExtendedChars[k];
                    newCharWidths[j] = mExtendedCharWidths[k];
                    k++;
                }
                else
                {
                    newChars[j] = chars.charAt(i + l);
                    newCharWidths[j] = charWidth.get(i + l);
                    l++;
                }
            }

            mExtendedChars = newChars;
            mExtendedCharWidths = newCharWidths;
            break;
        }
    }

    /**
     * Only the page list is emptied and width tables are kept; afterwards missing high characters
     * trigger retrieval again and updateFrom accepts every page.
     */
    public void resetUnicodeRanges()
    {
        mUnicodeRanges.clear();
    }

    @Override
    public boolean isBase14Font()
    {
        return false;
    }
}
