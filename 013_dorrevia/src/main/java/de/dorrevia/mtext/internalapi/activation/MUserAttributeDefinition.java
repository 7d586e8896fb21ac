package de.dorrevia.mtext.internalapi.activation;

/**
 * User attributes are used to add functional data to mText objects, e.g.
 * departments, users, contact, etc.. Each {@link MUserAttribute} of an object
 * is based on the corresponding {@link MUserAttributeDefinition}. So it is
 * necessary before attributes can be added to an object.
 * 
 */
public interface MUserAttributeDefinition extends MUserDictionaryOrganized
{	
	/**
	 * Returns <code>true</code>if its values are encrypted. Currently only
	 * string values can be encrypted.
	 * 
	 * @return <code>true</code> if its values are encrypted. Otherwise
	 *         <code>false</code>.
	 */
	public boolean getEncrypted();

	/**
	 * Returns <code>true</code> if the values are compressed. Currently only
	 * string values are compressed.
	 * 
	 * @return <code>true</code> if the values are compressed. Otherwise,
	 *         <code>false</code>.
	 */
	public boolean getCompressed();

	/**
	 * Returns the type of the attribute. The
	 * {@link MUserAttributeType}
	 * defines the possible values.
	 * 
	 * @return the type of the attribute.
	 */
	public int getAttributeType();

	/**
	 * Returns <code>true</code> if the definition represents a simple
	 * attribute.
	 * 
	 * @return <code>true</code> if the definition represents a simple
	 *          attribute.
	 * @see #getAttributeType()
	 */
	public boolean isSimpleAttribute();

	/**
	 * Returns <code>true</code> if the definition represents a list attribute.
	 * 
	 * @return <code>true</code> if the definition represents a list attribute.
	 * @see #getAttributeType()
	 */
	public boolean isListAttribute();

	/**
	 * Returns <code>true</code> if the definition represents a range
	 * attribute.
	 * 
	 * @return <code>true</code> if the definition represents a range attribute.
	 * @see #getAttributeType()
	 */
	public boolean isRangeAttribute();
}
