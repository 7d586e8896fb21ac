/*
 * Growable list of character indices, each flagged whether it counts for the caret. The flag lives
 * in the value itself: non-included entries are stored with MARKER added, which get, toString and
 * getViewOffsetCorrection strip again. getViewOffsetCorrection walks the entries to convert
 * between text and view offsets, and a string cache slot is reset by the mutating methods.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import java.util.Arrays;

public class CharIndices {
    /**
     * Added to a stored value to mark it as not included in the caret; an included index of 32000
     * or more would read back as not included.
     */
    private static final int MARKER = 32000;

    /**
     * Shared instance whose checkCanGrow throws IllegalArgumentException, so any call needing a
     * larger backing array fails on it.
     */
    public static final CharIndices EMPTY = new CharIndices() {
        @Override
        protected void checkCanGrow() {
            throw new IllegalArgumentException("This instanceo of CharIndices is immutable");
        };
    };

    private int[] mIndices;
    private int mLen;
    private String mCachedValueIncludingInvisible;


    public CharIndices() {
        mIndices = new int[4];
        mLen = 0;
    }

    /**
     * Adds the given char indices to that object including the given offset.
     */
    public void addIndices(CharIndices charIndices, Integer spanOffset) {
        if (!charIndices.isEmpty()) {
            // A null offset counts as zero; it is added to the raw stored values, so each copied
            // entry keeps its caret flag.
            int offset = spanOffset == null ? 0 : spanOffset.intValue();
            ensureSize(mLen + charIndices.mLen);
            for (int i = 0; i < charIndices.mLen; i++) {
                mIndices[i + mLen] = charIndices.mIndices[i] + offset;
            }
            mLen = mLen + charIndices.mLen;
            mCachedValueIncludingInvisible = null;
        }
    }

    private void ensureSize(int size) {
        if (mIndices.length < size) {
            checkCanGrow();
            // Grows to the requested size but by at least four slots: length 4 needing 5 becomes
            // 8, needing 10 becomes 10.
            mIndices = Arrays.copyOf(mIndices, Math.max(size, mIndices.length + 4));
        }
    }

    protected void checkCanGrow() {}

    /**
     * Returns the correction value that is the difference from text offset to view offset (fromView=false) or
     * from view offset to text offset (fromView=true).
     * @param offset     the offset, either text offset (or view offset)
     * @param fromView   if true the offset is from view point of view.
     * @return   correction value.
     */
    public int getViewOffsetCorrection(int offset, boolean fromView) {
        // Only non-included entries add to the result. Each resolves to its index, plus the run of
        // same-index marked entries before it, plus the included entries seen so far. Example with
        // two add(2, false) entries and fromView false: offset 5 sees resolved 2 and 3, both below
        // 5, result 2; offset 3 stops at resolved 3, result 1.
        int result = 0;
        int prev = Integer.MIN_VALUE;
        int sameIndexCounter = 0;
        int includeInCaretCounter = 0;
        for (int i=0; i < mLen; i++) {
            int index = mIndices[i];
            if (index >= MARKER) {
                index = index - MARKER;
                if (index == prev) {
                    sameIndexCounter++;
                } else {
                    prev = index;
                    sameIndexCounter = 0;
                }
                int resolvedIndex = index + sameIndexCounter + includeInCaretCounter;
                if (fromView) {
                    // The bound offset + result rises with each counted entry: with offset 3 and
                    // the two entries above, 2 is within 3 and then 3 is within 4, so the result
                    // is 2.
                    if (resolvedIndex > offset + result) {
                        break;
                    }
                    result++;
                } else {
                    if (resolvedIndex >= offset) {
                        break;
                    }
                    result++;
                }
            } else {
                // Every included entry seen so far shifts later resolved positions by one. It also
                // ends the walk once it passes the offset.
                includeInCaretCounter++;
                if (index + includeInCaretCounter > offset) {
                    break;
                }
            }
        }
        return result;
    }

    public void add(int index, boolean includeInCaret) {
        if (!includeInCaret) {
            index = index + MARKER;
        }
        addValue(index);
    }

    public boolean isIncludeInCaret(int index) {
        return mIndices[index] < MARKER;
    }

    /**
     * Appends a raw value with its flag intact, which lets moveTo transfer entries without
     * decoding them.
     */
    private void addValue(int index) {
        ensureSize(mLen + 1);
        mIndices[mLen] = index;
        mLen++;
        mCachedValueIncludingInvisible = null;
    }

    public int size() {
        return mLen;
    }

    public int size(boolean includedInCaret) {
        int result = 0;
        for (int i=0; i < mLen; i++) {
            boolean included = mIndices[i] < MARKER;
            if (included == includedInCaret) {
                result++;
            }
        }
        return result;
    }

    public void remove(int index) {
        // Removing the last entry moves nothing and only shortens the length.
        int numMoved = mLen - index - 1;
        if (numMoved > 0) {
            System.arraycopy(mIndices, index + 1, mIndices, index, numMoved);
        }
        mLen--;
        mCachedValueIncludingInvisible = null;
    }

    public int get(int index) {
        int result = mIndices[index];
        if (result >= MARKER) {
            return result - MARKER;
        } else {
            return result;
        }

    }

    public void moveTo(int index, CharIndices target) {
        target.addValue(mIndices[index]);
        remove(index);
    }

    public void moveTo(int index, CharIndices target, Integer offset) {
        // Subtracting from the raw value keeps the caret flag; a null offset throws
        // NullPointerException on unboxing.
        target.addValue(mIndices[index] - offset);
        remove(index);
    }

    public void replace(int index, int value) {
        mIndices[index] = value;
    }

    public boolean isEmpty() {
        return mLen == 0;
    }

    public void sort() {
        // Sorts raw values, so all included entries, being below MARKER, come before all
        // non-included ones.
        Arrays.sort(mIndices, 0, mLen);
        mCachedValueIncludingInvisible = null;
    }

    public void addAll(CharIndices other) {
        ensureSize(mLen + other.mLen);
        for (int i=0; i < other.mLen; i++) {
            mIndices[i + mLen] = other.mIndices[i];
        }
        mLen += other.mLen;
        mCachedValueIncludingInvisible = null;
    }

    public static boolean isNotEmpty(CharIndices c) {
        return c != null && !c.isEmpty();
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append('[');
        for (int i=0; i < mLen; i++) {
            if (i > 0) {
                result.append(", ");
            }
            result.append(get(i));
        }
        result.append(']');
        return result.toString();
    }

    public void clear() {
        mLen = 0;
        mCachedValueIncludingInvisible = null;
    }

    /**
     * Set only through the setter and reset to null by the adding, removing, sorting and clearing
     * methods.
     */
    public String getCachedValueIncludingInvisible() {
        return mCachedValueIncludingInvisible;
    }

    public void setCachedValueIncludingInvisible(String cachedValueIncludingInvisible) {
        mCachedValueIncludingInvisible = cachedValueIncludingInvisible;
    }
}
