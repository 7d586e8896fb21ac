/*
 * Holds the settings for a search over the document model and runs the search in findString, which
 * walks a ModelIterator element by element and returns the matched document range as a Point, or
 * null. The start and end offsets set both the range and the direction: start above end means a
 * backwards search. For a backwards search, findString reverses the search string and swaps the
 * range bounds. Characters are matched through compareFirstChar and compareChar, which apply the
 * case and whole-word settings and also require equal masked font styles. An empty search string
 * with a non-zero style mask matches runs of elements by font style alone.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

import java.util.Arrays;

public class SearchOptions {
    private int             mStart;
    /**
     * In a forward search this becomes the upper bound; a negative value sets no upper bound,
     * because findString checks for searchTo > -1.
     */
    private int             mEnd;
    private boolean         mWholeWordOnly;
    private boolean         mCaseSensitive;
    /**
     * Null means Constants.isWordSeparator decides what ends a word; otherwise the array is kept
     * sorted so that binarySearch can be used on it.
     */
    private char[]          mWordDelimiters = null;
    private int             mFontStyle;
    /**
     * Only the bits set in this mask are compared, both in mFontStyle and in each element's style;
     * a mask of 0 with an empty search string makes findString return null at once.
     */
    private int             mFontStyleMask;

    public boolean isWholeWordOnly() {
        return mWholeWordOnly;
    }

    public void setWholeWordOnly(boolean value) {
        mWholeWordOnly = value;
    }

    public char[] getWordDelimiters() {
        return mWordDelimiters;
    }

    public void setWordDelimiters(char[] value) {
        if (value != null) {
            // The caller's array is sorted in place and stored as is, because isWordDelimeter
            // depends on sorted order for Arrays.binarySearch.
            Arrays.sort(value);
        }
        mWordDelimiters = value;
    }

    public int getStart() {
        return mStart;
    }

    public void setStart(int value) {
        mStart = value;
    }

    public int getEnd() {
        return mEnd;
    }

    public void setEnd(int value) {
        mEnd = value;
    }

    public boolean isBackwards() {
        // Equal start and end count as a forward search.
        if (mStart > mEnd) {
            return true;
        }
        return false;
    }

    public boolean isCaseSensitive() {
        return mCaseSensitive;
    }

    public void setCaseSensitive(boolean val) {
        mCaseSensitive = val;
    }

    public boolean isWordDelimeter(char c) {
        // binarySearch returns a non-negative index only for a member, so a result above -1 means
        // c is a delimiter.
        return mWordDelimiters == null ? Constants.isWordSeparator(c)
                : Arrays.binarySearch(mWordDelimiters, c) > -1;
    }

    boolean compareFirstChar(char c1, char c2, int style1, int style2,
            boolean wordStart) {
        // In whole-word mode a match may only begin on an element that follows a delimiter;
        // wordStart starts as true, so the first element qualifies.
        if (isWholeWordOnly() && !wordStart) {
            return false;
        }
        return compareChar(c1, c2, style1, style2);
    }

    boolean compareChar(char c1, char c2, int style1, int style2) {
        // Characters match when they are equal, or, when the search is case-insensitive, equal
        // after toUpperCase; the styles must also be equal, so 'a' against 'A' with styles 1 and 0
        // fails.
        if (c1 == c2) {
            if (style1 == style2) {
                return true;
            }
            return false;
        } else if (!isCaseSensitive()
                && Character.toUpperCase(c1) == Character.toUpperCase(c2)) {
            if (style1 == style2) {
                return true;
            }
            return false;
        }
        return false;
    }

    public Point findString(String value, ModelIterator it) {
        Point result;

        int fontStyle = mFontStyle;
        int fontStyleMatch = mFontStyleMask;

        if (value == null) {
            value = "";
        }
        // False means a style-only search, in which every compared character is 0 and only styles
        // decide.
        boolean searchString = value.length() > 0;
        // Optimisation
        if (fontStyleMatch == 0 && !searchString) {
            return null;
        }
        fontStyle = fontStyle & fontStyleMatch;

        if (isBackwards()) {
            // The reversed copy lets the string be compared in the order the backwards walk meets
            // the elements, for example "abc" becomes "cba".
            StringBuffer inverse = new StringBuffer();
            for (int i = value.length() - 1; i >= 0; --i) {
                inverse.append(value.charAt(i));
            }
            value = inverse.toString();
        }

        char firstChar = searchString ? value.charAt(0) : 0;
        int idx = -1;
        boolean wordStart = true;
        int start = -1;

        // searchFrom is the lower bound in both directions: start 50 and end 10 give searchFrom 10
        // and searchTo 50.
        int searchFrom = isBackwards() ? getEnd() : getStart();
        int searchTo = isBackwards() ? getStart() : getEnd();

        boolean first = true;
        // Whether the previous element was a paragraph end
        boolean atParagraphEnd = false;

        while (it.hasNext()) {
            ModelElement e = (ModelElement) it.next();
            // Hyphenation marks are ignored
            if (e instanceof HyphenationMark) {

            } else {
                int offset = it.getDocumentOffset();
                boolean insideRange = true;
                // Below the lower bound, a backwards search ends the loop while a forward search
                // only skips the element; above the upper bound it is the other way round.
                if (offset < searchFrom) {
                    if (isBackwards()) {
                        break;
                    }
                    insideRange = false;
                }
                if (searchTo > -1 && offset >= searchTo) {
                    if (!isBackwards()) {
                        break;
                    }
                    insideRange = false;
                }
                char c = searchString ? e.getCharacter() : 0;
                FontData f = e.getFont();
                // An element without a font counts as style 0 and as not hidden.
                int style = f == null ? 0
                        : f.getStyle() & fontStyleMatch;
                boolean isHidden = f == null ? false : f.isHidden();
                if (insideRange) {
                    // idx equal to the string length means the previous elements matched in full;
                    // the current element is the one after the match and becomes its exclusive
                    // end, but only when it is not hidden and, in whole-word mode, is a delimiter.
                    if (searchString && idx == value.length() && !isHidden) {
                        if (!isWholeWordOnly() || isWordDelimeter(c)) {
                            result = makeResult(start, offset);
                            return result;
                        }
                        // Ignore it continue with search
                        idx = -1;
                    }
                    // Here is a patch to find beginning and end of input
                    // element blocks
                    if (searchString && (0x80 & fontStyle) > 0
                            && c == '\uf028') {
                        // When the bookmark name equals the string ignoring case, the search
                        // switches to style-only mode, with the run starting at the bookmark.
                        NamedBookmark m = (NamedBookmark) e;
                        if (value.equalsIgnoreCase(m.getName())) {
                            idx = 1;
                            start = offset;
                            searchString = false;
                            c = 0;
                        }
                    }

                    if (!first && !searchString
                            && (0x80 & fontStyle) > 0) {
                        // Through makeResult, an empty hit at an InsertionPointStart gives
                        // Point(offset+1, offset+1), while one at an InsertionPointEnd gives
                        // Point(offset, offset).
                        if (e instanceof InsertionPointStart) {
                            if (idx > -1) {
                                result = makeResult(start, offset);
                                return result;
                            }
                            result = makeResult(offset, offset);
                            return result;
                        } else if (e instanceof InsertionPointEnd) {
                            if (idx > -1) {
                                result = makeResult(start, offset);
                                return result;
                            }
                            result = makeResult(offset - 1, offset - 1);
                            return result;
                        }
                    }
                    if (idx == -1) {
                        // Init
                        if (compareFirstChar(c, firstChar, fontStyle, style,
                                wordStart)) {
                            idx = 1;
                            start = offset;
                        }
                    } else {
                        char compare = searchString
                                ? (idx < value.length()) ? value.charAt(idx) : 0
                                : 0;
                        if (compareChar(compare, c, fontStyle, style)) {
                            ++idx;
                        } else {
                            // In style-only mode, the first element whose style differs ends the
                            // run and returns it.
                            if (!searchString) {
                                boolean returnResult = true;
                                if (atParagraphEnd && !isBackwards()) {
                                    // A match consisting only of the
                                    // paragraph end is ignored, otherwise
                                    // the paragraph end is excluded
                                    if (start == offset - 1) {
                                        // Ignore it
                                        returnResult = false;
                                    } else {
                                        // For example, a run starting at 10 with the paragraph at
                                        // 14 and a mismatch at 15 yields the range 10 to 14.
                                        --offset;
                                    }
                                }
                                if (returnResult) {
                                    result = makeResult(start, offset);
                                    return result;
                                }
                            }
                            // Reinit for the next run
                            if (compareFirstChar(c, firstChar, fontStyle, style,
                                    wordStart)) {
                                idx = 1;
                                start = offset;
                            } else {
                                idx = -1;
                            }
                        }
                    }
                    first = false;
                }
                // Both flags are updated for every non-hyphenation element, whether or not it lies
                // in range.
                wordStart = isWordDelimeter(c);
                atParagraphEnd = !searchString && e instanceof Paragraph;
            }
        }
        // This reads as (!searchString && idx > 0) || idx == value.length(), so an open style run
        // or a full match that reaches the end of the walk is reported.
        if (!searchString && idx > 0 || idx == value.length()) {
            // The match reaches the end of the searched range
            result = makeResult(start, isBackwards() ? getEnd() - 1 : getEnd());
        } else {
            result = null;
        }
        return result;
    }

    private Point makeResult(int start, int end) {
        Point result;
        // Backwards results have start above end, so they are turned around with both ends moved
        // up by one: (30, 25) becomes (26, 31).
        result = start < end ? new Point(start, end)
                : new Point(end + 1, start + 1);
        return result;
    }

    public int getFontStyle() {
        return mFontStyle;
    }

    public void setFontStyle(int fontStyle) {
        mFontStyle = fontStyle;
    }

    public int getFontStyleMask() {
        return mFontStyleMask;
    }

    public void setFontStyleMask(int fontStyleMask) {
        mFontStyleMask = fontStyleMask;
    }

}
