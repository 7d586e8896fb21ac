/*
 * Defines eight comparison operators as fixed constants. Each constant carries a numeric id from 0
 * to 7, a symbolic name and a two-letter token used in MText text. The constructor is private, so
 * the static fields at the end are the only instances. equals and hashCode look only at the id.
 */
package de.dorrevia.mtext.editor.model;

public class ComparisionType {
	/**
	 * These ids are package-private and are the sole basis of equality, so two instances with the
	 * same id would count as equal even if their names differed.
	 */
	static final int EQUAL_ID = 0;
	static final int NOT_EQUAL_ID = 1;
	static final int LESS_THAN_ID = 2;
	static final int LESS_OR_EQUAL_ID = 3;
	static final int GREATER_THAN_ID = 4;
	static final int GREATER_OR_EQUAL_ID = 5;
	static final int NOT_GREATER_THAN_ID = 6;
	static final int NOT_LESS_THAN_ID = 7;
	
	/**
	 * These public names are what getName returns and what toString wraps; for example, LESS_THAN
	 * prints as "ComparisionType(LESS_THAN)".
	 */
	public static final String EQUAL_NAME = "EQUAL";
	public static final String NOT_EQUAL_NAME = "NOT_EQUAL";
	public static final String LESS_THAN_NAME = "LESS_THAN";
	public static final String LESS_OR_EQUAL_NAME = "LESS_OR_EQUAL";
	public static final String GREATER_THAN_NAME = "GREATER_THAN";
	public static final String GREATER_OR_EQUAL_NAME = "GREATER_OR_EQUAL";
	public static final String NOT_GREATER_THAN_NAME = "NOT_GREATER_THAN";
	public static final String NOT_LESS_THAN_NAME = "NOT_LESS_THAN";

	private final int mIdent;
	private final String mName;
	private final String mMTextIdent;

	private ComparisionType(int id, String name, String mtextIdent) {
		this.mIdent = id;
		this.mName = name;
		this.mMTextIdent = mtextIdent;
	}

	public String toString() {
		return "ComparisionType(" + mName + ")";
	}

	public int hashCode() {
		final int PRIME = 31;
		// Multiplying the id by 31 gives each of the eight ids a distinct hash (0, 31, … 217),
		// which is consistent with equals comparing ids.
		return PRIME * mIdent;
	}

	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		final ComparisionType other = (ComparisionType) obj;

		if (mIdent != other.mIdent)
			return false;

		return true;
	}
	
	/**
	 * The id is package-private; code outside the package identifies a constant through getName or
	 * getMTextIdent.
	 */
	int getIdent() {
		return mIdent;
	}

	public String getName() {
		return mName;
	}
	
	/**
	 * Returns the two-letter token, for example "LE" for LESS_OR_EQUAL, "NH" for NOT_GREATER_THAN
	 * and "NL" for NOT_LESS_THAN.
	 */
	public String getMTextIdent() {
		return mMTextIdent;
	}

	public static final ComparisionType EQUAL = new ComparisionType(EQUAL_ID, EQUAL_NAME, "EQ");
	public static final ComparisionType NOT_EQUAL = new ComparisionType(NOT_EQUAL_ID, NOT_EQUAL_NAME, "NE");
	public static final ComparisionType LESS_THAN = new ComparisionType(LESS_THAN_ID, LESS_THAN_NAME, "LT");
	public static final ComparisionType LESS_OR_EQUAL = new ComparisionType(LESS_OR_EQUAL_ID, LESS_OR_EQUAL_NAME, "LE");
	public static final ComparisionType GREATER_THAN = new ComparisionType(GREATER_THAN_ID, GREATER_THAN_NAME, "GT");
	public static final ComparisionType GREATER_OR_EQUAL = new ComparisionType(GREATER_OR_EQUAL_ID, GREATER_OR_EQUAL_NAME, "GE");
	public static final ComparisionType NOT_GREATER_THAN = new ComparisionType(NOT_GREATER_THAN_ID, NOT_GREATER_THAN_NAME, "NH");
	public static final ComparisionType NOT_LESS_THAN = new ComparisionType(NOT_LESS_THAN_ID, NOT_LESS_THAN_NAME, "NL");
}
