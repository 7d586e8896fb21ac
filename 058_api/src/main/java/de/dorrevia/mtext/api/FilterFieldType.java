/*
 * Enumerates the six value kinds a FilterField can have, as singleton constants with idents 0 to 5
 * and a display name returned by toString. As in FilterField, equality and hashing rest on the
 * ident alone, so a new type needs an ident not yet used.
 */
package de.dorrevia.mtext.api;

/**
 * Class defining all filter field types.
 * 
 * @see FilterField
 * 
 */
public final class FilterFieldType {
	protected static final int HASH_PRIME = 31;
	private final int mIdent;
	private final String mName;

	private FilterFieldType(int ident, String name) {
		mIdent = ident;
		mName = name;
	}

	public int ident() {
		return mIdent;
	}
	
	@Override
	public String toString() {
		return mName;
	}
	
	public static final FilterFieldType STRING_FIELD = new FilterFieldType(0,
			"StringField");
	public static final FilterFieldType DATE_FIELD = new FilterFieldType(1,
			"DateField");
	public static final FilterFieldType BOOLEAN_FIELD = new FilterFieldType(2,
			"BooleanField");
	public static final FilterFieldType PROPERTY_FIELD = new FilterFieldType(3,
			"PropertyField");
	public static final FilterFieldType DOCUMENT_TYPE = new FilterFieldType(
			4, "DocumentType");
	public static final FilterFieldType DOCUMENT_IDENT = new FilterFieldType(
			5, "DocumentIdent");

	@Override
	public int hashCode() {
		// 31 plus the ident, e.g. DATE_FIELD gives 32; this matches equals because both use only
		// mIdent.
		return HASH_PRIME + mIdent;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (getClass() != object.getClass()) {
			return false;
		}
		final FilterFieldType other = (FilterFieldType) object;
		return mIdent == other.mIdent;
	}
}
