/*
 * Defines a fixed set of storage operations, each pairing a package-visible numeric ident with a
 * public name. Equality and hashing use only the ident, and the private constructor leaves the
 * constants at the end as the only instances.
 */
package de.dorrevia.mtext.editor.ui;

/**
 * Definition of an operation that is executed by the storage handling.
 */
public class StorageOperation
{
	// ident of possible operations
	public static final String OPEN_READ_WRITE_NAME = "Open";
	static final int OPEN_READ_WRITE_ID = 1;

	public static final String DELETE_NAME = "Delete";
	static final int DELETE_ID = 2;

	public static final String CREATE_NAME = "Create";
	static final int CREATE_ID = 3;

	public static final String OPEN_READ_ONLY_NAME = "OpenReadOnly";
	static final int OPEN_READ_ONLY_ID = 4;

	public static final String RENAME_NAME = "Rename";
	static final int RENAME_ID = 5;

	public static final String SAVEAS_NAME = "SaveAs";
	static final int SAVEAS_ID = 6;

	private final int mIdent;

	private final String mName;

	/**
	 * Private, so only the constants declared below can create instances.
	 */
	private StorageOperation(int ident, String name)
	{
		mIdent = ident;
		mName = name;
	}

	int getIdent()
	{
		return mIdent;
	}

	/**
	 * Get the name of this operation.
	 * 
	 * @return the name of the operation.
	 */
	public String getName()
	{
		return mName;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The hash is 31 plus the ident, e.g. DELETE gives 31*1+2 = 33, which stays consistent
		// with equals.
		result = prime * result + mIdent;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final StorageOperation other = (StorageOperation) obj;
		// Only the ident decides equality, so the name is ignored.
		if (mIdent != other.mIdent)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "StorageOperation(" + mName + ")";
	}

	/**
	 * The name and id fields above are compile-time constants, so they already hold their values
	 * here even though these instances are declared after them.
	 */
	public static final StorageOperation OPEN_READ_WRITE = new StorageOperation(OPEN_READ_WRITE_ID, OPEN_READ_WRITE_NAME);
	public static final StorageOperation OPEN_READ_ONLY = new StorageOperation(OPEN_READ_ONLY_ID, OPEN_READ_ONLY_NAME);
	public static final StorageOperation CREATE = new StorageOperation(CREATE_ID, CREATE_NAME);
	public static final StorageOperation DELETE = new StorageOperation(DELETE_ID, DELETE_NAME);
	public static final StorageOperation RENAME = new StorageOperation(RENAME_ID, RENAME_NAME);
	public static final StorageOperation SAVEAS = new StorageOperation(SAVEAS_ID, SAVEAS_NAME);
}
