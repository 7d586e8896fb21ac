package de.dorrevia.mtext.resource;

/**
 * This interface is implemented by objects that contain properties identified by
 * a name and a type.
 *
 */
public interface IProperties
{
	/**
	 * Name, value and type are set together in one call.
	 */
	void setProperty(String name, Object value, String type);
	
	/**
	 * Lookup takes the name alone, without a type.
	 */
	Object getProperty(String propertyName);
}
