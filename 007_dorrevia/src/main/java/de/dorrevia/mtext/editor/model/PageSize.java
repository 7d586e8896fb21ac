/*
 * Describes a paper size by name, width and height: a fixed set of predefined ISO A, B and C sizes
 * plus Letter and Legal, each tagged with its own ident, and custom sizes, which carry ident -1.
 * Predefined sizes are equal by ident alone, custom ones by width and height. A static map keyed
 * by upper-case name and filled in declaration order backs lookup by name, iteration and
 * getBySize, which returns the first predefined size within a tolerance or builds a new custom
 * one. toMTextString writes a known name or, failing that, the dimensions.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class PageSize implements IPropertyValue {

    /**
     * Idents of the predefined sizes, unique per constant and counting up from 0 in the same order
     * in which the map is filled; getAsString writes these numbers.
     */
    static final int A10_ID = 0;
    static final int A9_ID = 1;
    static final int A8_ID = 2;
    static final int A7_ID = 3;
    static final int A6_ID = 4;
    static final int A5_ID = 5;
    static final int A4_ID = 6;
    static final int A3_ID = 7;
    static final int A2_ID = 8;
    static final int A1_ID = 9;
    static final int A0_ID = 10;
    static final int B10_ID = 11;
    static final int B9_ID = 12;
    static final int B8_ID = 13;
    static final int B7_ID = 14;
    static final int B6_ID = 15;
    static final int B5_ID = 16;
    static final int B4_ID = 17;
    static final int B3_ID = 18;
    static final int B2_ID = 19;
    static final int B1_ID = 20;
    static final int B0_ID = 21;
    static final int C10_ID = 22;
    static final int C9_ID = 23;
    static final int C8_ID = 24;
    static final int C7_ID = 25;
    static final int C6_ID = 26;
    static final int C5_ID = 27;
    static final int C4_ID = 28;
    static final int C3_ID = 29;
    static final int C2_ID = 30;
    static final int C1_ID = 31;
    static final int C0_ID = 32;
    static final int LETTER_ID = 33;
    static final int LEGAL_ID = 34;

    /**
     * Display names; the map stores them upper-cased so that lookups ignore case.
     */
    public static final String A10_NAME = "A10";
    public static final String A9_NAME = "A9";
    public static final String A8_NAME = "A8";
    public static final String A7_NAME = "A7";
    public static final String A6_NAME = "A6";
    public static final String A5_NAME = "A5";
    public static final String A4_NAME = "A4";
    public static final String A3_NAME = "A3";
    public static final String A2_NAME = "A2";
    public static final String A1_NAME = "A1";
    public static final String A0_NAME = "A0";
    public static final String B10_NAME = "B10";
    public static final String B9_NAME = "B9";
    public static final String B8_NAME = "B8";
    public static final String B7_NAME = "B7";
    public static final String B6_NAME = "B6";
    public static final String B5_NAME = "B5";
    public static final String B4_NAME = "B4";
    public static final String B3_NAME = "B3";
    public static final String B2_NAME = "B2";
    public static final String B1_NAME = "B1";
    public static final String B0_NAME = "B0";
    public static final String C10_NAME = "C10";
    public static final String C9_NAME = "C9";
    public static final String C8_NAME = "C8";
    public static final String C7_NAME = "C7";
    public static final String C6_NAME = "C6";
    public static final String C5_NAME = "C5";
    public static final String C4_NAME = "C4";
    public static final String C3_NAME = "C3";
    public static final String C2_NAME = "C2";
    public static final String C1_NAME = "C1";
    public static final String C0_NAME = "C0";
    public static final String LETTER_NAME = "Letter";
    public static final String LEGAL_NAME = "Legal";

    /**
     * -1 marks a custom size, any other value a predefined one.
     */
    private final int mIdent;
    private final String mName;
    /**
     * For predefined sizes these come from Constants.mgrafToTwips, and in each of them the width
     * is below the height; custom sizes keep whatever was passed in.
     */
    private final int mWidth;
    private final int mHeight;

    /**
     * Insertion-ordered, so list and getBySize visit A10 to A0, then B10 to B0, C10 to C0, and
     * finally Letter and Legal.
     */
    private static final HashMap<String, PageSize> BY_NAME = new LinkedHashMap<String, PageSize>();

    private PageSize(int id, String name, int width, int height) {
        mIdent = id;
        mName = name;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Every size made through this constructor is custom, whatever its name.
     */
    public PageSize(String name, int width, int height) {
        this(-1, name, width, height);
    }

    public String toString() {
        return "PageSize(" + mName + " " + mWidth + "x" + mHeight + ")";
    }

    @Override
    public int hashCode() {
        // Predefined sizes hash by ident, while all custom sizes share one hash, 31 * -1 = -31,
        // which stays consistent with equals since equal objects always have equal idents.
        final int PRIME = 31;
        return PRIME * mIdent;
    }

    public boolean isPredefined() {
        return mIdent > -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final PageSize other = (PageSize) obj;
        // Different idents are never equal, so a custom size never equals a predefined one even
        // with identical dimensions.
        if (mIdent != other.mIdent)
            return false;
        // The name is ignored, so custom sizes named "x" and "y" with the same width and height
        // are equal.
        if (mIdent == -1) {
            // custom page size, compare the dimensions
            return mWidth == other.mWidth && mHeight == other.mHeight;
        } else {
            return true;
        }
    }

    int getIdent() {
        return mIdent;
    }

    public String getName() {
        return mName;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Each predefined size converts the values in its trailing comment with
     * Constants.mgrafToTwips. These constants must stay declared before the static block below,
     * because static initializers run in textual order and the block would otherwise store nulls.
     */
    public static final PageSize A10 = new PageSize(A10_ID, A10_NAME,
            Constants.mgrafToTwips(2600), Constants.mgrafToTwips(3700)); // 2600x3700mg
    public static final PageSize A9 = new PageSize(A9_ID, A9_NAME, Constants
            .mgrafToTwips(3700), Constants.mgrafToTwips(5200)); // 3700x5200mg
    public static final PageSize A8 = new PageSize(A8_ID, A8_NAME, Constants
            .mgrafToTwips(5200), Constants.mgrafToTwips(7400)); // 5200x7400mg
    public static final PageSize A7 = new PageSize(A7_ID, A7_NAME, Constants
            .mgrafToTwips(7400), Constants.mgrafToTwips(10500)); // 7400x10500mg
    public static final PageSize A6 = new PageSize(A6_ID, A6_NAME, Constants
            .mgrafToTwips(10500), Constants.mgrafToTwips(14800)); // 10500x14800mg
    public static final PageSize A5 = new PageSize(A5_ID, A5_NAME, Constants
            .mgrafToTwips(14800), Constants.mgrafToTwips(21000)); // 14800x21000mg
    public static final PageSize A4 = new PageSize(A4_ID, A4_NAME, Constants
            .mgrafToTwips(21000), Constants.mgrafToTwips(29700)); // 21000x29700mg
    public static final PageSize A3 = new PageSize(A3_ID, A3_NAME, Constants
            .mgrafToTwips(29700), Constants.mgrafToTwips(42000)); // 29700x42000mg
    public static final PageSize A2 = new PageSize(A2_ID, A2_NAME, Constants
            .mgrafToTwips(42000), Constants.mgrafToTwips(59400)); // 42000x59400mg
    public static final PageSize A1 = new PageSize(A1_ID, A1_NAME, Constants
            .mgrafToTwips(59400), Constants.mgrafToTwips(84100)); // 59400x84100mg
    public static final PageSize A0 = new PageSize(A0_ID, A0_NAME, Constants
            .mgrafToTwips(84100), Constants.mgrafToTwips(118900)); // 84100x118900mg
    public static final PageSize B10 = new PageSize(B10_ID, B10_NAME, Constants
            .mgrafToTwips(3100), Constants.mgrafToTwips(4400)); // 3100x4400mg
    public static final PageSize B9 = new PageSize(B9_ID, B9_NAME, Constants
            .mgrafToTwips(4400), Constants.mgrafToTwips(6200)); // 4400x6200mg
    public static final PageSize B8 = new PageSize(B8_ID, B8_NAME, Constants
            .mgrafToTwips(6200), Constants.mgrafToTwips(8800)); // 6200x8800mg
    public static final PageSize B7 = new PageSize(B7_ID, B7_NAME, Constants
            .mgrafToTwips(8800), Constants.mgrafToTwips(12500)); // 8800x12500mg
    public static final PageSize B6 = new PageSize(B6_ID, B6_NAME, Constants
            .mgrafToTwips(12500), Constants.mgrafToTwips(17600)); // 12500x17600mg
    public static final PageSize B5 = new PageSize(B5_ID, B5_NAME, Constants
            .mgrafToTwips(17600), Constants.mgrafToTwips(25000)); // 17600x25000mg
    public static final PageSize B4 = new PageSize(B4_ID, B4_NAME, Constants
            .mgrafToTwips(25000), Constants.mgrafToTwips(35300)); // 25000x35300mg
    public static final PageSize B3 = new PageSize(B3_ID, B3_NAME, Constants
            .mgrafToTwips(35300), Constants.mgrafToTwips(50000)); // 35300x50000mg
    public static final PageSize B2 = new PageSize(B2_ID, B2_NAME, Constants
            .mgrafToTwips(50000), Constants.mgrafToTwips(70700)); // 50000x70700mg
    public static final PageSize B1 = new PageSize(B1_ID, B1_NAME, Constants
            .mgrafToTwips(70700), Constants.mgrafToTwips(100000)); // 70700x100000mg
    public static final PageSize B0 = new PageSize(B0_ID, B0_NAME, Constants
            .mgrafToTwips(100000), Constants.mgrafToTwips(141400)); // 100000x141400mg
    public static final PageSize C10 = new PageSize(C10_ID, C10_NAME, Constants
            .mgrafToTwips(2800), Constants.mgrafToTwips(4000)); // 2800x4000mg
    public static final PageSize C9 = new PageSize(C9_ID, C9_NAME, Constants
            .mgrafToTwips(4000), Constants.mgrafToTwips(5700)); // 4000x5700mg
    public static final PageSize C8 = new PageSize(C8_ID, C8_NAME, Constants
            .mgrafToTwips(5700), Constants.mgrafToTwips(8100)); // 5700x8100mg
    public static final PageSize C7 = new PageSize(C7_ID, C7_NAME, Constants
            .mgrafToTwips(8100), Constants.mgrafToTwips(11400)); // 8100x11400mg
    public static final PageSize C6 = new PageSize(C6_ID, C6_NAME, Constants
            .mgrafToTwips(11400), Constants.mgrafToTwips(16200)); // 11400x16200mg
    public static final PageSize C5 = new PageSize(C5_ID, C5_NAME, Constants
            .mgrafToTwips(16200), Constants.mgrafToTwips(22900)); // 16200x22900mg
    public static final PageSize C4 = new PageSize(C4_ID, C4_NAME, Constants
            .mgrafToTwips(22900), Constants.mgrafToTwips(32400)); // 22900x32400mg
    public static final PageSize C3 = new PageSize(C3_ID, C3_NAME, Constants
            .mgrafToTwips(32400), Constants.mgrafToTwips(45800)); // 32400x45800mg
    public static final PageSize C2 = new PageSize(C2_ID, C2_NAME, Constants
            .mgrafToTwips(45800), Constants.mgrafToTwips(64800)); // 45800x64800mg
    public static final PageSize C1 = new PageSize(C1_ID, C1_NAME, Constants
            .mgrafToTwips(64800), Constants.mgrafToTwips(91700)); // 64800x91700mg
    public static final PageSize C0 = new PageSize(C0_ID, C0_NAME, Constants
            .mgrafToTwips(91700), Constants.mgrafToTwips(129700)); // 91700x129700mg
    public static final PageSize LETTER = new PageSize(LETTER_ID,
            LETTER_NAME, Constants.mgrafToTwips(21590),
            Constants.mgrafToTwips(27940)); // 21590x27940mg
    public static final PageSize LEGAL = new PageSize(LEGAL_ID, LEGAL_NAME,
            Constants.mgrafToTwips(21590), Constants
            .mgrafToTwips(35560)); // 21590x35560mg

    static {
        // Keys are upper-cased names so that getByName and toMTextString can match a name in any
        // case.
        BY_NAME.put(A10_NAME.toUpperCase(), A10);
        BY_NAME.put(A9_NAME.toUpperCase(), A9);
        BY_NAME.put(A8_NAME.toUpperCase(), A8);
        BY_NAME.put(A7_NAME.toUpperCase(), A7);
        BY_NAME.put(A6_NAME.toUpperCase(), A6);
        BY_NAME.put(A5_NAME.toUpperCase(), A5);
        BY_NAME.put(A4_NAME.toUpperCase(), A4);
        BY_NAME.put(A3_NAME.toUpperCase(), A3);
        BY_NAME.put(A2_NAME.toUpperCase(), A2);
        BY_NAME.put(A1_NAME.toUpperCase(), A1);
        BY_NAME.put(A0_NAME.toUpperCase(), A0);
        BY_NAME.put(B10_NAME.toUpperCase(), B10);
        BY_NAME.put(B9_NAME.toUpperCase(), B9);
        BY_NAME.put(B8_NAME.toUpperCase(), B8);
        BY_NAME.put(B7_NAME.toUpperCase(), B7);
        BY_NAME.put(B6_NAME.toUpperCase(), B6);
        BY_NAME.put(B5_NAME.toUpperCase(), B5);
        BY_NAME.put(B4_NAME.toUpperCase(), B4);
        BY_NAME.put(B3_NAME.toUpperCase(), B3);
        BY_NAME.put(B2_NAME.toUpperCase(), B2);
        BY_NAME.put(B1_NAME.toUpperCase(), B1);
        BY_NAME.put(B0_NAME.toUpperCase(), B0);
        BY_NAME.put(C10_NAME.toUpperCase(), C10);
        BY_NAME.put(C9_NAME.toUpperCase(), C9);
        BY_NAME.put(C8_NAME.toUpperCase(), C8);
        BY_NAME.put(C7_NAME.toUpperCase(), C7);
        BY_NAME.put(C6_NAME.toUpperCase(), C6);
        BY_NAME.put(C5_NAME.toUpperCase(), C5);
        BY_NAME.put(C4_NAME.toUpperCase(), C4);
        BY_NAME.put(C3_NAME.toUpperCase(), C3);
        BY_NAME.put(C2_NAME.toUpperCase(), C2);
        BY_NAME.put(C1_NAME.toUpperCase(), C1);
        BY_NAME.put(C0_NAME.toUpperCase(), C0);
        BY_NAME.put(LETTER_NAME.toUpperCase(), LETTER);
        BY_NAME.put(LEGAL_NAME.toUpperCase(), LEGAL);
    }

    /**
     * Writes the ident, so every custom size gives "-1".
     */
    public String getAsString() {
        return String.valueOf(mIdent);
    }

    public String toMTextString() {
        // the map is keyed by upper-case names
        if (mName != null && BY_NAME.containsKey(mName.toUpperCase())) {
            // Any size whose name matches a predefined one ignoring case is written by its own
            // name, even a custom size; others, such as the "custom" sizes from getBySize, are
            // written as (width,height).
            return mName;
        } else {
            // Both dimensions are wrapped as UnitValue in UnitValue.INTERNAL units and written
            // with their toString.
            UnitValue w = new UnitValue(mWidth, UnitValue.INTERNAL);
            UnitValue h = new UnitValue(mHeight, UnitValue.INTERNAL);
            return "(" + w.toString() + "," + h.toString() + ")";
        }
    }

    /**
     * Returns null for an unknown name; a null name throws NullPointerException from toUpperCase.
     */
    public static PageSize getByName(String name) {
        return BY_NAME.get(name.toUpperCase());
    }

    /**
     * Iterates the predefined sizes only, in map order.
     */
    public static Iterator<PageSize> list() {
        return BY_NAME.values().iterator();
    }

    /**
     * Returns the first predefined size in map order whose width and height each differ from the
     * request by strictly less than tolerance, so a tolerance of 0 or less never matches, and
     * swapped dimensions are not tried. Otherwise it builds a new custom size named "custom",
     * which equals any other custom size with the same dimensions.
     */
    public static PageSize getBySize(int width, int height, int tolerance) {
        Iterator<PageSize> it = list();
        while (it.hasNext()) {
            PageSize next = it.next();
            if (Math.abs(next.getWidth() - width) < tolerance && Math.abs(next.getHeight() - height) < tolerance) {
                return next;
            }
        }
        PageSize result = new PageSize("custom", width, height);
        return result;
    }
}
