/*
 * Describes a page format by name, width and height, with a fixed set of predefined A, B and C
 * series sizes plus Letter and Legal, each built once as a static constant with its own ident.
 * Custom sizes carry ident -1. The static block registers the predefined constants in a map keyed
 * by upper-case name, which getByName, list and getBySize read in insertion order. Equality and
 * hashing use the ident for predefined sizes and the dimensions for custom ones, and toMTextString
 * writes a known name or otherwise the dimensions in parentheses.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class PageSize implements IPropertyValue {
    /**
     * Idents of the predefined sizes; each matches the ident passed to the corresponding constant
     * further down, and custom sizes use -1 instead.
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

    /**
     * Letter and Legal follow the C series in ident order.
     */
    static final int LETTER_ID = 33;

    static final int LEGAL_ID = 34;

    /**
     * Display names of the predefined sizes; upper-cased, they are also the keys of BY_NAME.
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

    /**
     * Mixed-case names; lookups still match because both keys and queries are upper-cased.
     */
    public static final String LETTER_NAME = "Letter";

    public static final String LEGAL_NAME = "Legal";

    /**
     * Ident of a predefined size, or -1 for a custom one; isPredefined, equals, hashCode and
     * getAsString all depend on it.
     */
    private final int mIdent;

    private final String mName;

    /**
     * Holds the value of Constants.mgrafToTwips for predefined sizes; custom sizes keep whatever
     * the caller passes, and getBySize compares in these same units.
     */
    private final int mWidth;

    private final int mHeight;

    /**
     * Used by the predefined constants below to set an ident of 0 or more.
     */
    private PageSize(int ident, String name, int width, int height) {
        this.mIdent = ident;
        this.mName = name;
        this.mWidth = width;
        this.mHeight = height;
    }

    /**
     * Creates a custom size with ident -1; it never equals a predefined constant, even with the
     * same dimensions.
     */
    public PageSize(String name, int width, int height) {
        this(-1, name, width, height);
    }

    @Override
    public String toString() {
        return "PageSize(" + this.mName + " " + this.mWidth + "x" + this.mHeight + ")";
    }

    @Override
    public int hashCode() {
        // Hashes only the ident, so all custom sizes share one hash value; this stays consistent
        // with equals, which never treats sizes with different idents as equal.
        return 31 * this.mIdent;
    }

    /**
     * True for the registered constants, whose idents run from 0 upward.
     */
    public boolean isPredefined() {
        if (this.mIdent > -1) {
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact class, so an instance of a subclass never equals a PageSize.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PageSize other = (PageSize) obj;
        if (this.mIdent != other.mIdent) {
            return false;
        }
        // Custom sizes are equal when width and height match, whatever their names; predefined
        // ones are equal by ident alone.
        if (this.mIdent == -1) {
            if ((this.mWidth != other.mWidth) || (this.mHeight != other.mHeight)) {
                return false;
            }
        }
        return true;
    }

    int getIdent() {
        return this.mIdent;
    }

    public String getName() {
        return this.mName;
    }

    public int getWidth() {
        return this.mWidth;
    }

    public int getHeight() {
        return this.mHeight;
    }

    /**
     * Predefined constants, each taking the ident of its _ID field and the text of its _NAME
     * field.
     */
    public static final PageSize A10 = new PageSize(0, "A10", Constants.mgrafToTwips(2600),
            Constants.mgrafToTwips(3700));

    public static final PageSize A9 = new PageSize(1, "A9", Constants.mgrafToTwips(3700),
            Constants.mgrafToTwips(5200));

    public static final PageSize A8 = new PageSize(2, "A8", Constants.mgrafToTwips(5200),
            Constants.mgrafToTwips(7400));

    public static final PageSize A7 = new PageSize(3, "A7", Constants.mgrafToTwips(7400),
            Constants.mgrafToTwips(10500));

    public static final PageSize A6 = new PageSize(4, "A6", Constants.mgrafToTwips(10500),
            Constants.mgrafToTwips(14800));

    public static final PageSize A5 = new PageSize(5, "A5", Constants.mgrafToTwips(14800),
            Constants.mgrafToTwips(21000));

    public static final PageSize A4 = new PageSize(6, "A4", Constants.mgrafToTwips(21000),
            Constants.mgrafToTwips(29700));

    public static final PageSize A3 = new PageSize(7, "A3", Constants.mgrafToTwips(29700),
            Constants.mgrafToTwips(42000));

    public static final PageSize A2 = new PageSize(8, "A2", Constants.mgrafToTwips(42000),
            Constants.mgrafToTwips(59400));

    public static final PageSize A1 = new PageSize(9, "A1", Constants.mgrafToTwips(59400),
            Constants.mgrafToTwips(84100));

    public static final PageSize A0 = new PageSize(10, "A0", Constants.mgrafToTwips(84100),
            Constants.mgrafToTwips(118900));

    public static final PageSize B10 = new PageSize(11, "B10", Constants.mgrafToTwips(3100),
            Constants.mgrafToTwips(4400));

    public static final PageSize B9 = new PageSize(12, "B9", Constants.mgrafToTwips(4400),
            Constants.mgrafToTwips(6200));

    public static final PageSize B8 = new PageSize(13, "B8", Constants.mgrafToTwips(6200),
            Constants.mgrafToTwips(8800));

    public static final PageSize B7 = new PageSize(14, "B7", Constants.mgrafToTwips(8800),
            Constants.mgrafToTwips(12500));

    public static final PageSize B6 = new PageSize(15, "B6", Constants.mgrafToTwips(12500),
            Constants.mgrafToTwips(17600));

    public static final PageSize B5 = new PageSize(16, "B5", Constants.mgrafToTwips(17600),
            Constants.mgrafToTwips(25000));

    public static final PageSize B4 = new PageSize(17, "B4", Constants.mgrafToTwips(25000),
            Constants.mgrafToTwips(35300));

    public static final PageSize B3 = new PageSize(18, "B3", Constants.mgrafToTwips(35300),
            Constants.mgrafToTwips(50000));

    public static final PageSize B2 = new PageSize(19, "B2", Constants.mgrafToTwips(50000),
            Constants.mgrafToTwips(70700));

    public static final PageSize B1 = new PageSize(20, "B1", Constants.mgrafToTwips(70700),
            Constants.mgrafToTwips(100000));

    public static final PageSize B0 = new PageSize(21, "B0", Constants.mgrafToTwips(100000),
            Constants.mgrafToTwips(141400));

    public static final PageSize C10 = new PageSize(22, "C10", Constants.mgrafToTwips(2800),
            Constants.mgrafToTwips(4000));

    public static final PageSize C9 = new PageSize(23, "C9", Constants.mgrafToTwips(4000),
            Constants.mgrafToTwips(5700));

    public static final PageSize C8 = new PageSize(24, "C8", Constants.mgrafToTwips(5700),
            Constants.mgrafToTwips(8100));

    public static final PageSize C7 = new PageSize(25, "C7", Constants.mgrafToTwips(8100),
            Constants.mgrafToTwips(11400));

    public static final PageSize C6 = new PageSize(26, "C6", Constants.mgrafToTwips(11400),
            Constants.mgrafToTwips(16200));

    public static final PageSize C5 = new PageSize(27, "C5", Constants.mgrafToTwips(16200),
            Constants.mgrafToTwips(22900));

    public static final PageSize C4 = new PageSize(28, "C4", Constants.mgrafToTwips(22900),
            Constants.mgrafToTwips(32400));

    public static final PageSize C3 = new PageSize(29, "C3", Constants.mgrafToTwips(32400),
            Constants.mgrafToTwips(45800));

    public static final PageSize C2 = new PageSize(30, "C2", Constants.mgrafToTwips(45800),
            Constants.mgrafToTwips(64800));

    public static final PageSize C1 = new PageSize(31, "C1", Constants.mgrafToTwips(64800),
            Constants.mgrafToTwips(91700));

    public static final PageSize C0 = new PageSize(32, "C0", Constants.mgrafToTwips(91700),
            Constants.mgrafToTwips(129700));

    /**
     * Letter and Legal share a width and differ only in height.
     */
    public static final PageSize LETTER = new PageSize(33, "Letter", Constants.mgrafToTwips(21590),
            Constants.mgrafToTwips(27940));

    public static final PageSize LEGAL = new PageSize(34, "Legal", Constants.mgrafToTwips(21590),
            Constants.mgrafToTwips(35560));

    /**
     * Declared as HashMap but built as a LinkedHashMap, so iteration follows the registration
     * order below: A10 through A0, B10 through B0, C10 through C0, then Letter and Legal.
     */
    private static final HashMap<String, PageSize> BY_NAME;

    static {
        // This block must stay after the constant declarations: static initialisers run in text
        // order, and placed earlier it would store null values.
        BY_NAME = new LinkedHashMap<String, PageSize>();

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
     * Returns the ident as text, "-1" for any custom size.
     */
    public String getAsString() {
        return String.valueOf(this.mIdent);
    }

    /**
     * A name matching a registered one in any case is written as stored; otherwise the size is
     * written as "(width,height)" from UnitValue's text form of the internal values.
     */
    public String toMTextString() {
        // Keys in BY_NAME are upper case.
        if (mName != null && BY_NAME.containsKey(mName.toUpperCase())) {
            return mName;
        }
        // Reached for a null name or any name not in BY_NAME, such as the "custom" name given by
        // getBySize.
        UnitValue w = new UnitValue(mWidth, UnitValue.INTERNAL);
        UnitValue h = new UnitValue(mHeight, UnitValue.INTERNAL);

        return "(" + w.toString() + "," + h.toString() + ")";
    }

    /**
     * Case-insensitive lookup that returns null for an unknown name; a null name throws
     * NullPointerException from toUpperCase.
     */
    public static PageSize getByName(String name) {
        return BY_NAME.get(name.toUpperCase());
    }

    /**
     * Iterates the predefined sizes in registration order.
     */
    public static Iterator<PageSize> list() {
        return BY_NAME.values().iterator();
    }

    /**
     * Returns the first predefined size, in registration order, whose width and height both differ
     * by strictly less than tolerance, so a tolerance of zero or less never matches. Otherwise a
     * new size named "custom" is built on every call.
     */
    public static PageSize getBySize(int width, int height, int tolerance) {
        Iterator<PageSize> it = list();

        while (it.hasNext()) {
            PageSize next = it.next();
            // With tolerance 10, a width off by 9 matches and one off by 10 does not; when several
            // sizes fit, the earliest in the list wins.
            if (Math.abs(next.getWidth() - width) < tolerance && Math.abs(next.getHeight() - height) < tolerance) {
                return next;
            }
        }

        // Return a generated object.
        PageSize result = new PageSize("custom", width, height);

        return result;
    }
}
