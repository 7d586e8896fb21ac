package de.dorrevia.mtext.internalapi.activation;

/**
 * Defines constants for possible attribute types. Every attribute allready
 * supported by the kernel has a value or a range of possible values. Therefore
 * mText knows how to handle the values during the export process. Attribute
 * types known by the mText kernel are called internal types. An external type
 * is an attribute type which is knwn to mText but not to the kernel. Thus the
 * values keeps unchanged during the export. For example attributes referencing
 * users or departments are considered external while all other types are
 * internal types.
 * 
 */
public class MUserAttributeType
{
	/**
	 * Constant for an undefined attribute type. Attributes with this type
	 * cannot handled by the mtext kernel.
	 */
	public static final int ATT_UNDEFINED = 0;

	/**
	 * Constant for a simple string valued attribute.
	 */
	public static final int ATT_SINGLE_STRING = 1;

	/**
	 * Constant for a simple integer valued attribute.
	 */
	public static final int ATT_SINGLE_INTEGER = 2;

	/**
	 * Constant for a simple Boolean valued attribute.
	 */
	public static final int ATT_SINGLE_BOOLEAN = 3;

	/**
	 * Constant for a simple date valued attribute.
	 */
	public static final int ATT_SINGLE_DATE = 4;

	/**
	 * Constant for a simple currency valued attribute.
	 */
	public static final int ATT_SINGLE_CURRENCY = 5;

	/**
	 * Constant for attributes referencing users.
	 */
	public static final int ATT_USER = 6;

	/**
	 * Constant for attributes referencing a collection of users.
	 */
	public static final int ATT_USER_COLLECTION = 7;

	/**
	 * Constant for attributes that do not represent any values.
	 */
	public static final int ATT_VOID = 8;

	/**
	 * Constant for attributes that represent a pointer.
	 */
	public static final int ATT_POINTER = 9;

	/**
	 * Constant for integer valued range attributes.
	 */
	public static final int ATT_RANGE_INTEGER = 10;

	/**
	 * Constant for date valued range attributes.
	 */
	public static final int ATT_RANGE_DATE = 11;

	/**
	 * Constant for currency valued range attributes.
	 */
	public static final int ATT_RANGE_CURRENCY = 12;

	/**
	 * Constant for string valued range attributes.
	 */
	public static final int ATT_RANGE_STRING = 13;

	/**
	 * Constant for string valued list attributes.
	 */
	public static final int ATT_LIST_STRING = 14;

	/**
	 * Constant for integer valued list attributes.
	 */
	public static final int ATT_LIST_INTEGER = 15;
	
	/**
	 * Constant for Boolean valued list attributes.
	 */
	public static final int ATT_LIST_BOOL = 16;	

	/**
	 * Constant for date valued list attributes.
	 */
	public static final int ATT_LIST_DATE = 17;

	/**
	 * Constant for currency valued list attributes.
	 */
	public static final int ATT_LIST_CURRENCY = 18;
	
	/**
	 * Binary large object for storing arbitrary object information.
	 */
	public static final int ATT_BLOB = 19;
}
