/*
 * Defines a fixed set of break kinds: none, page, forced page, column, paragraph, section, table,
 * table row and table cell. Each kind has an integer ident and a name, and equality and hashing
 * use only the ident. getAsString gives the ident as text and toMTextString gives the name.
 * fromString accepts either form and falls back to NONE.
 */
package de.dorrevia.mtext.editor.model;

public class BreakType implements IPropertyValue {
	public static final int ID_NONE = 0;
	public static final int ID_PAGE_BREAK = 1;
	public static final int ID_COLUMN_BREAK = 2;
	public static final int ID_PARAGRAPH_BREAK = 3;
	public static final int ID_SECTION_BREAK = 4;
	public static final int ID_TABLE_BREAK = 5;
	public static final int ID_TABLE_ROW_BREAK = 6;
	public static final int ID_TABLE_CELL_BREAK = 7;
	/**
	 * The forced page break uses ident 8 although it is declared right after PAGE_BREAK; the
	 * idents, not the declaration order, are what fromIdent and equality use.
	 */
	public static final int ID_PAGE_BREAK_FORCED = 8;
	
	public static final BreakType NONE = new BreakType(ID_NONE, "None");
	public static final BreakType PAGE_BREAK = new BreakType(ID_PAGE_BREAK, "Page");
	public static final BreakType PAGE_BREAK_FORCED = new BreakType(ID_PAGE_BREAK_FORCED, "Forced");
	public static final BreakType COLUMN_BREAK = new BreakType(ID_COLUMN_BREAK, "Column");
	public static final BreakType PARAGRAPH_BREAK = new BreakType(ID_PARAGRAPH_BREAK, "Paragraph");
	public static final BreakType SECTION_BREAK = new BreakType(ID_SECTION_BREAK, "Section");
	public static final BreakType TABLE_BREAK = new BreakType(ID_TABLE_BREAK, "Table");
	public static final BreakType TABLE_ROW_BREAK = new BreakType(ID_TABLE_ROW_BREAK, "TableRow");
	public static final BreakType TABLE_CELL_BREAK = new BreakType(ID_TABLE_CELL_BREAK, "TableCell");
	
	private final int mIdent;
	private final String mName;
	
	private BreakType(int ident, String name) {
		mIdent = ident;
		mName = name;
	}
	
	/**
	 * Package-private; fromString matches input text against these names.
	 */
	String getName() {
		return mName;
	}
	
	@Override
	public boolean equals(Object o) {
		// Two instances with the same ident are equal even if their names differ; anything that is
		// not a BreakType, including null, is unequal.
		if (o instanceof BreakType) {
			BreakType other = (BreakType) o;
			if (other.mIdent == mIdent) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return mIdent;
	}
	
	public int getIdent() {
		return mIdent;
	}

	@Override
	public String toString() {
	    return mName;
	}

	/**
	 * The numeric form, for example "1" for PAGE_BREAK, which fromString reads back through
	 * fromIdent.
	 */
	@Override // IPropertyValue
	public String getAsString() {
		return String.valueOf(mIdent);
	}

	@Override // IPropertyValue
	public String toMTextString() {
		return mName;
	}

	/**
	 * Any ident with no case, such as 9 or -1, maps to NONE.
	 */
	public static BreakType fromIdent(int value) {
		switch (value) {
			case ID_NONE:
				return NONE;
			case ID_PAGE_BREAK:
				return PAGE_BREAK;
			case ID_COLUMN_BREAK:
				return COLUMN_BREAK;
			case ID_PARAGRAPH_BREAK:
				return PARAGRAPH_BREAK;
			case ID_SECTION_BREAK:
				return SECTION_BREAK;
			case ID_TABLE_BREAK:
				return TABLE_BREAK;
			case ID_TABLE_ROW_BREAK:
				return TABLE_ROW_BREAK;
			case ID_TABLE_CELL_BREAK:
				return TABLE_CELL_BREAK;
			case ID_PAGE_BREAK_FORCED:
				return PAGE_BREAK_FORCED;
		}
		return NONE;
	}

	/**
	 * Numeric text is tried first, so "8" gives PAGE_BREAK_FORCED. Otherwise the text is matched
	 * case-sensitively against the names: "Forced" gives PAGE_BREAK_FORCED, while "page" gives
	 * NONE. Null also ends as NONE, because parseInt throws NumberFormatException for it.
	 */
	public static BreakType fromString(String value) {
		try {
			return fromIdent(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			if (NONE.getName().equals(value)) {
				return NONE;
			} else if (PAGE_BREAK.getName().equals(value)) {
				return PAGE_BREAK;
			} else if (COLUMN_BREAK.getName().equals(value)) {
				return COLUMN_BREAK;
			} else if (PARAGRAPH_BREAK.getName().equals(value)) {
				return PARAGRAPH_BREAK;
			} else if (SECTION_BREAK.getName().equals(value)) {
				return SECTION_BREAK;
			} else if (TABLE_BREAK.getName().equals(value)) {
				return TABLE_BREAK;
			} else if (TABLE_ROW_BREAK.getName().equals(value)) {
				return TABLE_ROW_BREAK;
			} else if (TABLE_CELL_BREAK.getName().equals(value)) {
				return TABLE_CELL_BREAK;
			} else if (PAGE_BREAK_FORCED.getName().equals(value)) {
				return PAGE_BREAK_FORCED;
			}
			return NONE;
		}
	}
	
	/**
	 * Counts both the plain and the forced page break; null returns false.
	 */
	public static boolean isPageBreak(BreakType pageBreak) {
		if (BreakType.PAGE_BREAK.equals(pageBreak)
				|| BreakType.PAGE_BREAK_FORCED.equals(pageBreak)) {
			return true;
		}
		return false;
	}
	
	
}
