/*
 * Holds the settings of a text or formatting search and runs that search over the elements a
 * ModelIterator yields, returning the matching document range as a Point or null. The setters fill
 * the range, case, whole-word, delimiter and style fields, and findString reads all of them, so
 * every setting must be in place before it is called. The walk handles one element at a time:
 * compareFirstChar opens a candidate and compareChar extends it. makeResult then turns the start
 * and stop offsets into an ascending range for either direction.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

import java.util.Arrays;

public class SearchOptions {
    /**
     * mStart and mEnd bound the search. When mStart exceeds mEnd the search runs backwards, and a
     * negative end on a forward search leaves the range open at its far end.
     */
    private int mStart;
    private int mEnd;
    private boolean mWholeWordOnly;
    private boolean mCaseSensitive;
    /**
     * Sorted delimiter set used by isWordDelimeter; null falls back to the default separator test
     * in Constants.
     */
    private char[] mWordDelimiters = null;
    /**
     * mFontStyle gives the wanted style bits and mFontStyleMask selects which bits count. With a
     * mask of zero, styles never affect a match, and an empty search text then makes findString
     * return null.
     */
    private int mFontStyle;
    private int mFontStyleMask;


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
        // The array is sorted in place, so the caller's array is reordered; the binarySearch in
        // isWordDelimeter depends on this order.
        if (value != null)
            Arrays.sort(value);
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
        return mStart > mEnd;
    }

    public boolean isCaseSensitive() {
        return mCaseSensitive;
    }

    public void setCaseSensitive(boolean val) {
        mCaseSensitive = val;
    }

    public boolean isWordDelimeter(char c) {
        return (mWordDelimiters == null) ? Constants.isWordSeparator(c) : Arrays.binarySearch(mWordDelimiters, c) > -1;
    }

    boolean compareFirstChar(char c1, char c2, int style1,
                             int style2, boolean wordStart) {
        // In whole-word mode a match may only begin right after a delimiter; wordStart carries
        // that fact over from the previous element.
        if (isWholeWordOnly() && !wordStart)
            return false;
        return compareChar(c1, c2, style1, style2);
    }

    /**
     * Characters match when they are equal or, without case sensitivity, equal after toUpperCase,
     * for example 'a' and 'A'. In both cases the masked styles must also be equal, so a matching
     * letter in the wrong style fails.
     */
    boolean compareChar(char c1, char c2, int style1, int style2) {
        if (c1 == c2) {
            return style1 == style2;
        } else if (isCaseSensitive()) {
            return false;
        } else {
            if (Character.toUpperCase(c1) == Character.toUpperCase(c2)) {
                return style1 == style2;
            } else {
                return false;
            }
        }
    }

    public Point findString(String value, ModelIterator it) {
        int fontStyle = this.mFontStyle;
        int fontStyleMatch = this.mFontStyleMask;
        if (value == null) {
            value = "";
        }
        boolean searchString = value.length() > 0; // In erster Linie wird nach
        // einer Formatierung
        // gesucht
        if ((fontStyleMatch == 0) && (!searchString)) {
            return null;
        }
        // Clears target bits outside the mask, so they compare against element styles masked the
        // same way below.
        fontStyle = fontStyle & fontStyleMatch;

        if (isBackwards()) {
            // A backward walk meets the characters last to first, so the pattern is reversed;
            // firstChar then holds the last character of the given text.
            StringBuffer inverse = new StringBuffer();
            for (int i = value.length() - 1; i >= 0; i--) {
                inverse.append(value.charAt(i));
            }
            value = inverse.toString();
        }
        // In a format-only search both firstChar and every element character are taken as 0, so
        // only the styles decide a match.
        char firstChar = (searchString) ? value.charAt(0) : 0;
        boolean wordStart = true;
        // Position der ersten der uebereinstimmenden Zeichen
        int start = -1;
        // Position in dem String
        int idx = -1;
        // Backwards, the lower bound is mEnd and the upper bound is mStart, so both directions
        // cover the same span.
        int searchFrom = (isBackwards()) ? getEnd() : getStart();
        int searchTo = (isBackwards()) ? getStart() : getEnd();

        boolean first = true;
        boolean atParagraphEnd = false;
        while (it.hasNext()) {
            ModelElement e = (ModelElement) it.next();
            // Hyphenation marks are skipped entirely and leave wordStart and atParagraphEnd
            // unchanged.
            if (e instanceof HyphenationMark)
                continue;
            int offset = it.getDocumentOffset();
            boolean insideRange = true;
            // Offsets below the range end a backward walk but are only skipped going forward. The
            // next check mirrors this for the upper bound, and a negative upper bound disables it.
            if (offset < searchFrom) {
                if (isBackwards())
                    break;
                else
                    insideRange = false;
            }
            if (searchTo > -1) {
                if (offset >= searchTo) {
                    if (!isBackwards())
                        break;
                    else
                        insideRange = false;
                }
            }
            char c = (searchString) ? e.getCharacter() : 0;
            FontData f = e.getFont();
            // An element without a font counts as style 0 and not hidden.
            int style = f == null ? 0 : f.getStyle() & fontStyleMatch;
            boolean isHidden = f == null ? false : f.isHidden();
            if (insideRange) {
                // idx equal to the pattern length means the whole text matched on earlier
                // elements, and the current element is the exclusive end. In whole-word mode that
                // element must be a delimiter, or the candidate is dropped. A hidden element does
                // not close a match here.
                if (searchString && idx == value.length() && !isHidden) {
                    if (isWholeWordOnly()) {
                        if (isWordDelimeter(c)) {
                            // Word gefunden
                            return makeResult(start, offset);
                        } else {
                            idx = -1;
                        }
                    } else {
                        // Word gefunden
                        return makeResult(start, offset);
                    }
                }
                if (searchString) {
                    // Style bit 0x80: search for a named index bookmark
                    if (((0x80 & fontStyle) > 0)
                            && (c == '\uf028')
                            && (value.equalsIgnoreCase(((NamedBookmark) e)
                                    .getName()))) {
                        // The bookmark becomes the matched start. Turning searchString off makes
                        // the rest of the walk behave like a format search. The cast assumes that
                        // any element carrying this character is a NamedBookmark.
                        idx = 1;
                        start = offset;
                        searchString = false;
                        c = 0;
                    }
                }
                // After the first in-range element, an insertion point ends the search. A started
                // match yields start up to here; otherwise the result is an empty range, which
                // makeResult places at offset+1 for a start point and at offset for an end point.
                if ((!first) && (!searchString)
                        && ((0x80 & fontStyle) > 0)) {
                    // Neues Element - SearchString komplett gefunden - und
                    // Indices aktiv?
                    if (e instanceof InsertionPointStart) {
                        if (idx > -1) {
                            return makeResult(start, offset);
                        } else {
                            // Leeren String zurueckliefern
                            return makeResult(offset, offset);
                        }
                    } else if (e instanceof InsertionPointEnd) {
                        if (idx > -1) {
                            return makeResult(start, offset);
                        } else {
                            // Leeren String zurueckliefern
                            return makeResult(offset - 1, offset - 1);
                        }
                    }
                }

                // idx is -1 while no candidate is open. Otherwise it is the number of pattern
                // characters matched so far, which is also the index of the next one to compare.
                if (idx == -1) {
                    // noch nicht begonnen, den Suchstring zu finden
                    if (compareFirstChar(c, firstChar, fontStyle, style,
                            wordStart)) {
                        // den Start des uebereinstimmenden Zeichens festhalten
                        idx = 1;
                        start = offset;
                    }
                } else {
                    // In a format search both sides are 0, so compareChar reduces to the style
                    // test.
                    char compare = (searchString) ? ((idx < value.length()) ? value
                            .charAt(idx)
                            : 0) : 0;
                    if (compareChar(compare, c, fontStyle, style)) {
                        idx++;
                    } else {
                        // Keine Uebereinstimmung mehr - Suche an dieser Stelle neu beginnen
                        if (!searchString) {
                            // A format search ends at the first element whose style differs. Going
                            // forward, a run closed right after a Paragraph is trimmed to exclude
                            // it. A run made only of that Paragraph (start one below offset) is
                            // discarded, and the search goes on.
                            boolean returnResult = true;
                            if (atParagraphEnd && ! isBackwards()) {
                                if (start == offset - 1) {
                                    returnResult = false;
                                } else {
                                    offset--;
                                }
                            }
                            if (returnResult) {
                                // Nur Formatierung gesucht - Ende der Formatierung erreicht
                                return makeResult(start, offset);
                            }
                        }

                        // The mismatching element may itself start a new candidate, so it is
                        // tested as a first character before idx is reset.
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
            // Updated for every element, even outside the range, so the first in-range element
            // knows whether it follows a delimiter.
            wordStart = isWordDelimeter(c);
            atParagraphEnd = ! searchString && e instanceof Paragraph;
        }
        // Running out of elements while a format run is still open, or with the full text matched
        // on the last element, counts as a hit that extends to the range bound.
        if (((!searchString) && (idx > 0)) || (idx == value.length())) {
            // Die While-Schleife ist durchlaufen.
            // Ich habe nur Formatierung gesucht und erwarte,
            // dass diese sich nicht geaendert hat. Dann habe ich Erfolg.
            // Oder ich haette in den Durchgaengen was gefunden
            return makeResult(start, isBackwards() ? getEnd() - 1 : getEnd());
        } else {
            return null;
        }
    }

    private Point makeResult(int start, int end) {
        // Returns an ascending half-open range. Forward, the text "ab" at offsets 5 and 6
        // completes at 7 and gives (5,7). Backward, the same text is met at 6, then 5, and
        // completes at 4; (6,4) becomes (5,7).
        return (start < end) ? new Point(start, end) : new Point(end + 1, start + 1);
    }

    /**
     * @return Returns the fontStyle.
     */
    public int getFontStyle() {
        return mFontStyle;
    }

    /**
     * @param fontStyle The fontStyle to set.
     */
    public void setFontStyle(int fontStyle) {
        mFontStyle = fontStyle;
    }

    /**
     * @return Returns the fontStyleMask.
     */
    public int getFontStyleMask() {
        return mFontStyleMask;
    }

    /**
     * @param fontStyleMask The fontStyleMask to set.
     */
    public void setFontStyleMask(int fontStyleMask) {
        mFontStyleMask = fontStyleMask;
    }

}
