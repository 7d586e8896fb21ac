package de.dorrevia.mtext.api;

/**
 * A named value. Callers must check the runtime type of getValue, because it varies with the kind
 * of attribute.
 */
public interface Attribute {
	/** Returns the name of this attribute.
	 * @return the name of this attribute
	 */
	public String getName();
	
	/** Returns the full name of this attibute. The full name of
	 * an attribute consits of the name prefixed with a prefix.
	 * @return the full name of this attribute.
	 */
	public String getFullName();
	
	/** Returns the value of this attribute. The runtime type of
	 * the returned value depends on the type of attribute.
	 * @return the value of this attribute.
	 */
	public Object getValue();
	
}
