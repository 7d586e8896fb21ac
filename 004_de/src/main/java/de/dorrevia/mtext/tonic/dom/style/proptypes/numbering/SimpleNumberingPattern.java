package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple pattern for evalutating numberings depending on the levels the numbering
 * depends on.
 * <p>
 * The string begins with all text output. The text output is only interrupted
 * by control characters beginning with %. After that a run of the same characters
 * is to follow. The number indicates which character is used as leading fill character,
 * if not enough digits are needed to use the remainer of the pattern. The characters
 * following that control sequences typically are digits.
 * <p>
 * The levels information needed by a particular numbering has to look into the
 * control sequences for knowing which levels has to be created before the actual
 * numbering can be created.
 */
public class SimpleNumberingPattern implements SourceTrackPrimitiveValue {

    /**
     * The character marking the beginning of a control sequence.
     */
    private final static char CONTROL_CHARACTER = '%';
    
    private final String mPattern;
    private final Object[] mParts;
    private final List<Integer> mSortedLevels;

    /**
     * Compile the pattern string into a memory efficient representation
     * for later creation.
     */
    public static SimpleNumberingPattern compile(String pattern) {
        StringBuilder lastTextPart = new StringBuilder();
        List<Object> parts = new ArrayList<Object>(2);
        List<Integer> refParts = new ArrayList<Integer>(1);
        for (int i = 0; i < pattern.length(); i++) {
            char character = pattern.charAt(i);
            if (character == CONTROL_CHARACTER) {
                if (lastTextPart.length() > 0) {
                    parts.add(lastTextPart.toString());
                    lastTextPart.setLength(0);
                }
                // parseControlSequence returns -1 when no valid sequence follows. In that case the
                // '%' is kept as literal text and scanning resumes at the next character.
                int next = parseControlSequence(pattern, i + 1, parts, refParts);
                if (next > i) {
                    // Minus one because the loop increment moves i onto the first character after
                    // the sequence.
                    i = next - 1;
                } else {
                    lastTextPart.append(character);
                }
            } else {
                lastTextPart.append(character);
            }
        }
        if (lastTextPart.length() > 0) {
            parts.add(lastTextPart.toString());
        }
        return new SimpleNumberingPattern(pattern, parts.toArray(), refParts);
    }

    /**
     * internal helper method sequentially parsing the control sequences. If one
     * is found it is added to the parts list.
     * 
     * @return the index after the control sequence or -1 if not successful.
     */
    private static int parseControlSequence(String pattern, int pos, List<Object> parts, List<Integer> refParts) {
        // A prefixChar of 0 means no fill character has been seen yet. A pattern like "%1" has no
        // fill at all.
        char prefixChar = 0;
        int prefixLen = 0;
        for (int i = pos; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Only '1' to '9' end a sequence, so levels are 1 to 9. A '0' is treated as a fill
            // character, so "%002" means fill '0', fill length 2, level 2.
            if (c > '0' && c <= '9') {
                Value result = new Value(c - '0', prefixChar, prefixLen);
                parts.add(result);
                refParts.add(result.mLevel);
                return i + 1;
            }

            if (prefixChar == 0) {
                prefixChar = c;
                prefixLen = 1;
            } else {
                if (c == prefixChar) {
                    prefixLen++;
                } else {
                    // All fill characters must be the same. "%0x1" is rejected and stays literal
                    // text.
                    return -1;
                }
            }
        }
        return -1; // no valid string, we did not find a digit after the
                   // prefix
    }

    private SimpleNumberingPattern(String pattern, Object[] parts,
                    List<Integer> levels) {
        mPattern = pattern;
        mParts = parts;
        // The levels are stored without duplicates and in ascending order. The levelValues passed
        // to build and buildCSS must follow this order. For "%2.%1" it is [1, 2].
        mSortedLevels = new ArrayList<Integer>();
        for (Integer level : levels) {
            if (mSortedLevels.contains(level) == false)
                mSortedLevels.add(level);
        }
        Collections.sort(mSortedLevels);
    }

    /**
     * Return a list with all levels necessary to create the final string.
     */
    public List<Integer> getLevelsNeeded() {
        return Collections.unmodifiableList(mSortedLevels);
    }

    /**
     * build an actual result string from this pattern.
     * 
     * @param levelValues the list of strings corresponding to the level
     *            information required.
     * @return the constructed string
     */
    public String build(List<String> levelValues) {
        StringBuilder builder = new StringBuilder();
        for (Object part : mParts) {
            if (part instanceof String) {
                builder.append(part);
            } else if (part instanceof Value) {
                Value level = (Value) part;
                // The format method looks up this value's level in mSortedLevels to pick the
                // matching entry of levelValues.
                builder.append(level.format(levelValues, mSortedLevels));
            } else {
                // compile only ever stores String and Value parts.
                throw new AssertionError();
            }
        }
        return builder.toString();
    }

    /**
     * Create the string values in a form suitable for CSS.
     * 
     * @param levelValues the list of strings corresponding to the level
     *            information required.
     * @return the constructed string
     */
    public String buildCSS(List<String> levelValues) {
        StringBuilder builder = new StringBuilder();
        boolean lastIsString = false;
        for (int i = 0; i < mParts.length; i++) {
            Object part = mParts[i];
            if (part instanceof String) {
                builder.append(" \"").append(part);
                if (i == mParts.length - 1) {
                    builder.append(" \"");
                } else {
                    builder.append("\" ");
                }
                lastIsString = true;
            } else if (part instanceof Value) {
                Value level = (Value) part;
                builder.append(level.format(levelValues, mSortedLevels));
                lastIsString = false;
            } else {
                throw new AssertionError();
            }
        }
        // A trailing level value gets a quoted single space appended, so both endings produce the
        // same trailing space.
        if (lastIsString == false) {
            builder.append(" \" \"");
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return mPattern;
    }

    private static class Value {

        /**
         * The level to use.
         */
        private final int mLevel;

        /**
         * The additionally created leading values to fill the level value to
         * this length;
         */
        private final int mLeading;

        /**
         * The character to be used as leading character.
         */
        private final char mLeadingChar;

        public Value(int level, char leadingChar, int leading) {
            mLevel = level;
            mLeadingChar = leadingChar;
            mLeading = leading;
        }

        public String format(List<String> levelValues, List<Integer> sortedLevels) {
            // The level is always present, because the constructor collected every Value level.
            // levelValues needs at least as many entries as getLevelsNeeded returns.
            int idx = sortedLevels.indexOf(mLevel);
            String value = levelValues.get(idx);
            // A value longer than the fill length is returned unpadded. With fill length 2, "123"
            // stays "123".
            if (mLeading < value.length()) {
                return value;
            }
            
            StringBuilder result = new StringBuilder();
            // The fill pads to mLeading + 1 characters, so the level digit counts as one position.
            // With fill "00", "7" becomes "007" and "12" becomes "012".
            for (int i = value.length(); i <= mLeading; i++) {
                result.append(mLeadingChar);
            }
            result.append(value);
            return result.toString();
        }

    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mPattern == null) ? 0 : mPattern.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SimpleNumberingPattern other = (SimpleNumberingPattern) obj;
        if (mPattern == null) {
            if (other.mPattern != null)
                return false;
        } else if (!mPattern.equals(other.mPattern))
            return false;
        return true;
    }

}
