package de.dorrevia.mtext.api;

/**
 * Fixed set of access modes. The private constructor limits the instances to the constants below,
 * and two modes are equal exactly when their values match.
 */
public final class DocumentAccessMode
{
	/**
	 * Return the access mode value
	 *
	 * @return the access mode value
	 */
	public int getAccessModeValue()	{ return accessMode; }

	/**
	 * Return the access mode name
	 *
	 * @return the access mode name
	 */
	public String getAccessModeName()	{ return displayName; }

	public int hashCode()
	{
		// Hashes the mode value alone, which matches equals.
		return accessMode;
	}

	public boolean equals( Object object )
	{
		// Compares only the value. The display name plays no part.
		return( object != null 
				&& (object instanceof DocumentAccessMode) 
				&& ((DocumentAccessMode) object).accessMode == this.accessMode );
	}


	public String toString()
	{
		return super.toString() + "( Access mode: " + displayName + "(" + accessMode + ") )";
	}


	/**
	 * Return the access mode by the corresponding value
	 *
	 * @param accessModeValue the value of the access mode
	 */
	public static DocumentAccessMode getAccessModeByValue( int accessModeValue ) { 
		// Any unknown value maps to READ_WRITE. For example, 3 yields the mode with value 4, so
		// this mapping does not round-trip unknown values.
		switch( accessModeValue ) {
			case DocumentAccessMode.SHARED_READ_ONLY_ACCES_MODE:
				return DocumentAccessMode.SHARED_READ_ONLY;
			case DocumentAccessMode.READ_WRITE_ACCES_MODE:
				return DocumentAccessMode.READ_WRITE;
			default:
				return DocumentAccessMode.READ_WRITE;
		}
	}


	private DocumentAccessMode( int accessMode, String displayName )
	{
		this.accessMode = accessMode;
		this.displayName = displayName;
	}


	private final int accessMode;
	private final String displayName;


	/** document content shared with all other clients (read only) */
	public static final DocumentAccessMode SHARED_READ_ONLY = new DocumentAccessMode( 2, "Shared read only" );
	/** document content exclusively reserved for this client with full read/write access */
	public static final DocumentAccessMode READ_WRITE = new DocumentAccessMode( 4, "Read/Write" );
	/**
	 * The switch needs compile-time constants, so these mirror the values 2 and 4 given to the
	 * public instances. The two sets must be kept in step.
	 */
	private static final int SHARED_READ_ONLY_ACCES_MODE = 2;
	private static final int READ_WRITE_ACCES_MODE = 4;
}
