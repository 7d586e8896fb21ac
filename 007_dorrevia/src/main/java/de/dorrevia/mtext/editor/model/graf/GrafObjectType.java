/*
 * A fixed set of graf object kinds, each a shared constant that pairs a numeric id with a display
 * name. The constructor is private, so the static instances at the end are the only ones. Identity
 * rests on the id alone: equals and hashCode both use it, so two types with the same id are equal
 * whatever their names.
 */
package de.dorrevia.mtext.editor.model.graf;

/**
 * Describes the different types of graf objects.
 */
public class GrafObjectType {

    /**
     * Ids run from 0 to 9 with no gaps, and each one is used by exactly one of the instances at
     * the end of the class.
     */
    public static final int UNKNOWN_ID = 0;
    public static final int POLYGON_ID = 1;
    public static final int POLYLINE_ID = 2;
    public static final int ROUND_RECTANGLE_ID = 3;
    public static final int SYMBOL_ID = 4;
    public static final int TEXT_ID = 5;
    public static final int ELLIPSE_ID = 6;
    public static final int EXTRA_CHAR_ID = 7;
    public static final int GROUP_ID = 8;
    public static final int COMB_ID=9;
    
    /**
     * These names are package-private; code outside the package reaches them only through getName.
     */
    static final String UNKNOWN_NAME = "Unknown";
    static final String POLYGON_NAME = "Polygon";
    static final String POLYLINE_NAME = "Poly line";
    static final String ROUND_RECTANGLE_NAME = "Round rectangle";
    static final String SYMBOL_NAME = "Symbol";
    static final String TEXT_NAME = "Text";
    static final String ELLIPSE_NAME = "Ellipse";
    static final String EXTRA_CHAR_NAME = "Extra character";
    static final String GROUP_NAME = "Group";
    static final String COMB_NAME = "Comb";
    
    private int mIdent;
    private String mName;

    private GrafObjectType(int id, String name) {
        this.mIdent = id;
        this.mName = name;
    }
    
    public int hashCode() {
        return this.mIdent;
    }
    
    /**
     * Only the ids are compared, and null or an object of any other class gives false.
     */
    public boolean equals(Object o) {
        if (o instanceof GrafObjectType) {
            return ((GrafObjectType) o).mIdent == this.mIdent;
        }
        return false;
    }
    
    public int getIdent() {
        return this.mIdent;
    }
    
    public String getName() {
        return this.mName;
    }
    
    /**
     * The prefix is joined without a separator, so POLYLINE yields "ElementPoly line".
     */
    public String toString() {
        return "Element" + this.mName;
    }
    
    /**
     * These use compile-time constants, so declaring them after the fields above is fine.
     */
    public static final GrafObjectType UNKNOWN = new GrafObjectType(UNKNOWN_ID, UNKNOWN_NAME);
    public static final GrafObjectType POLYGON  = new GrafObjectType(POLYGON_ID, POLYGON_NAME);
    public static final GrafObjectType POLYLINE = new GrafObjectType(POLYLINE_ID, POLYLINE_NAME);
    public static final GrafObjectType ROUND_RECTANGLE = new GrafObjectType(ROUND_RECTANGLE_ID, ROUND_RECTANGLE_NAME);
    public static final GrafObjectType SYMBOL = new GrafObjectType(SYMBOL_ID, SYMBOL_NAME);
    public static final GrafObjectType TEXT = new GrafObjectType(TEXT_ID, TEXT_NAME);
    public static final GrafObjectType ELLIPSE = new GrafObjectType(ELLIPSE_ID, ELLIPSE_NAME);
    public static final GrafObjectType EXTRA_CHAR = new GrafObjectType(EXTRA_CHAR_ID, EXTRA_CHAR_NAME);
    public static final GrafObjectType GROUP = new GrafObjectType(GROUP_ID, GROUP_NAME);
    public static final GrafObjectType COMB = new GrafObjectType(COMB_ID, COMB_NAME);
}
