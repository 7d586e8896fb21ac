/*
 * Enumerates four outcomes of preparing a property change. Each outcome is a shared constant with
 * a numeric ident and a display name. Equality and the hash code depend only on the ident. Because
 * the constructor is private, equals and identity agree for these four constants.
 */
package de.dorrevia.mtext.editor.model;

class PreparePropertiesChangeResult
{
	static final int NOCHANGE_ID = 0;
	static final int MODIFIED_ID = 1;
	static final int INSERTED_ID = 2;
	static final int CANNOT_CHANGE_ID = 3; 

	public static final String NOCHANGE_NAME = "NOCHANGE";
	public static final String MODIFIED_NAME = "MODIFIED";
	public static final String INSERTED_NAME = "INSERTED";
	public static final String CANNOT_CHANGE_NAME = "CANNOT_CHANGE";
	
	private int mIdent;
	private String mName;

	private PreparePropertiesChangeResult(int id, String name)
	{
		mIdent = id;
		mName = name;
	}

	public String toString()
	{
		return "PreparePropertiesChangeResult(" + mName + ")";
	}
	
	public int hashCode()
	{
		final int PRIME = 31;
		// The hash is 31 times the ident, for example 0 for NOCHANGE and 93 for CANNOT_CHANGE,
		// which stays consistent with equals.
		return PRIME * mIdent;
	}
	
	public boolean equals(Object obj)
	{
		if (this == obj)
		  return true;
		if (obj == null)
		  return false;
		if (getClass() != obj.getClass())
		  return false;
		PreparePropertiesChangeResult other = (PreparePropertiesChangeResult) obj;
		if (mIdent != other.mIdent)
		  return false;
		return true;
	}
	
	int getIdent() { return mIdent; }
	public String getName() { return mName; }

	/**
	 * These constants use the ID and name fields declared above, which are compile-time constants,
	 * so static initialization order does not affect them.
	 */
	public static final PreparePropertiesChangeResult NOCHANGE =
		new PreparePropertiesChangeResult(NOCHANGE_ID, NOCHANGE_NAME);
	public static final PreparePropertiesChangeResult MODIFIED =
		new PreparePropertiesChangeResult(MODIFIED_ID, MODIFIED_NAME);
	public static final PreparePropertiesChangeResult INSERTED =
		new PreparePropertiesChangeResult(INSERTED_ID, INSERTED_NAME);
	public static final PreparePropertiesChangeResult CANNOT_CHANGE =
		new PreparePropertiesChangeResult(CANNOT_CHANGE_ID, CANNOT_CHANGE_NAME);
}
