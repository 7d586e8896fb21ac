package de.dorrevia.util.context;

/**
 * Defines the data types used in a context.
 */
public enum DataType {
	
	/** The data type of the element is unknown (maybe the element does not exist). */
	UNKNOWN("unknown"),
	
	/** The element is an integer value. */
	INTEGER("int"),
	
	/** The element is a boolean value. */
	BOOLEAN("boolean"),
	
	/** The element is a string value. */
	STRING("string"),
	
	/** The element is a string array value. */
	STRING_ARRAY("stringarray");
	
	private final String internalId;
	
	private DataType(String internalId) {
		this.internalId = internalId;
	}
	
	@Override
	public String toString() {
		// This returns the short id, for example "int" for INTEGER, not the constant name that
		// valueOf expects.
		return internalId;
	}
}
