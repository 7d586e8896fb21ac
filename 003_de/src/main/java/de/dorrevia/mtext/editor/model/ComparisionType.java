/*
 * Defines a fixed set of eight comparison operators as typed constants instead of raw ints. Each
 * constant carries a package-visible numeric id, a public symbolic name and the two-letter keyword
 * used in mtext text. Because the constructor is private, the eight public static instances are
 * the only ones that exist, and equality and hashing depend on the id alone.
 */
package de.dorrevia.mtext.editor.model;

public class ComparisionType
{
	static final int EQUAL_ID = 0;
	static final int NOT_EQUAL_ID = 1;
	static final int LESS_THAN_ID = 2;
	static final int LESS_OR_EQUAL_ID = 3;
	static final int GREATER_THAN_ID = 4;
	static final int GREATER_OR_EQUAL_ID = 5;
	static final int NOT_GREATER_THAN_ID = 6;
	static final int NOT_LESS_THAN_ID = 7;
	
	public static final String EQUAL_NAME = "EQUAL";
	public static final String NOT_EQUAL_NAME = "NOT_EQUAL";
	public static final String LESS_THAN_NAME = "LESS_THAN";
	public static final String LESS_OR_EQUAL_NAME = "LESS_OR_EQUAL";
	public static final String GREATER_THAN_NAME = "GREATER_THAN";
	public static final String GREATER_OR_EQUAL_NAME = "GREATER_OR_EQUAL";
	public static final String NOT_GREATER_THAN_NAME = "NOT_GREATER_THAN";
	public static final String NOT_LESS_THAN_NAME = "NOT_LESS_THAN";

	/**
	 * Compared by equals and hashed by hashCode; name and mtext ident play no part in identity.
	 */
	private final int mIdent;
	private final String mName;
	private final String mMTextIdent;

	private ComparisionType(int id, String name, String mtextIdent)
	{
		mIdent = id;
		mName = name;
		mMTextIdent = mtextIdent;
	}

	@Override
	public String toString()
	{
		return "ComparisionType(" + mName + ")";
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals because both use only mIdent, e.g. LESS_THAN (id 2) hashes to 62.
		return 31 * mIdent;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact class, so only another ComparisionType with the same id is equal.
		if (getClass() != obj.getClass())
			return false;
		ComparisionType other = (ComparisionType) obj;
		if (mIdent != other.mIdent)
			return false;

		return true;
	}
	
	int getIdent()
	{
		return mIdent;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public String getMTextIdent()
	{
		return mMTextIdent;
	}

	/**
	 * The id constants are compile-time constants, so they are usable here even though the
	 * instances are declared last.
	 */
	public static final ComparisionType EQUAL = new ComparisionType(EQUAL_ID, EQUAL_NAME, "EQ");
	public static final ComparisionType NOT_EQUAL = new ComparisionType(NOT_EQUAL_ID, NOT_EQUAL_NAME, "NE");
	public static final ComparisionType LESS_THAN = new ComparisionType(LESS_THAN_ID, LESS_THAN_NAME, "LT");
	public static final ComparisionType LESS_OR_EQUAL = new ComparisionType(LESS_OR_EQUAL_ID, LESS_OR_EQUAL_NAME, "LE");
	public static final ComparisionType GREATER_THAN = new ComparisionType(GREATER_THAN_ID, GREATER_THAN_NAME, "GT");
	public static final ComparisionType GREATER_OR_EQUAL = new ComparisionType(GREATER_OR_EQUAL_ID, GREATER_OR_EQUAL_NAME, "GE"); 
	public static final ComparisionType NOT_GREATER_THAN = new ComparisionType(NOT_GREATER_THAN_ID, NOT_GREATER_THAN_NAME, "NH");
	public static final ComparisionType NOT_LESS_THAN = new ComparisionType(NOT_LESS_THAN_ID, NOT_LESS_THAN_NAME, "NL");
}
