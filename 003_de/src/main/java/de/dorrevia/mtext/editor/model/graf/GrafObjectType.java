/*
 * Defines the fixed set of graphic-object kinds as constants, each pairing a numeric id with a
 * display name. The constructor is private, so the ten public instances are the only ones. equals
 * and hashCode use only the id, so two instances with the same id count as equal whatever their
 * names.
 */
package de.dorrevia.mtext.editor.model.graf;

/**
 * Description of the type of a {@link GrafObject}.
 * 
 *
 */
public class GrafObjectType {

	public static final int UNKNOWN_ID = 0; 
	public static final int POLYGON_ID = 1;
	public static final int POLYLINE_ID = 2;
	public static final int ROUND_RECTANGLE_ID = 3;
	public static final int SYMBOL_ID = 4;
	public static final int TEXT_ID = 5;
	public static final int ELLIPSE_ID = 6;
	public static final int EXTRA_CHAR_ID = 7;
	public static final int GROUP_ID = 8;
	public static final int COMB_ID = 9;
	
	/**
	 * Display names returned by getName(); they are visible only within this package.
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
		mIdent = id;
		mName = name;
	}

	@Override
	public int hashCode() {
		// The id itself serves as the hash, which is consistent with equals comparing ids alone.
		return mIdent;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof GrafObjectType) {
			if (((GrafObjectType) o).mIdent == mIdent) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * @return the ident
	 */
	public int getIdent() {
		return mIdent;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	@Override
	public String toString() {
		// No separator is added, so POLYLINE prints as "ElementPoly line".
		return "Element" + mName;
	}
		
	/**
	 * The int and String constants above are compile-time constants, so these instances can use
	 * them even though they are declared last.
	 */
	public static final GrafObjectType UNKNOWN = new GrafObjectType(UNKNOWN_ID, UNKNOWN_NAME);
	public static final GrafObjectType POLYGON = new GrafObjectType(POLYGON_ID, POLYGON_NAME);
	public static final GrafObjectType POLYLINE = new GrafObjectType(POLYLINE_ID, POLYLINE_NAME);
	public static final GrafObjectType ROUND_RECTANGLE = new GrafObjectType(ROUND_RECTANGLE_ID, ROUND_RECTANGLE_NAME);
	public static final GrafObjectType SYMBOL = new GrafObjectType(SYMBOL_ID, SYMBOL_NAME);
	public static final GrafObjectType TEXT = new GrafObjectType(TEXT_ID, TEXT_NAME);
	public static final GrafObjectType ELLIPSE = new GrafObjectType(ELLIPSE_ID, ELLIPSE_NAME);
	public static final GrafObjectType EXTRA_CHAR = new GrafObjectType(EXTRA_CHAR_ID, EXTRA_CHAR_NAME);
	public static final GrafObjectType GROUP = new GrafObjectType(GROUP_ID, GROUP_NAME);
	public static final GrafObjectType COMB = new GrafObjectType(COMB_ID, COMB_NAME);
}
