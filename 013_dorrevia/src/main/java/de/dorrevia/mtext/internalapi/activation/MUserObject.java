package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;

/**
 * Every mTextuser object is implemented by a unique key and an activation
 * state. Methods to access the key and methods to determine if a user is active
 * or not are common features. This interface provides these methods.
 */
public interface MUserObject
{
	/**
	 * Specifies the unique ID of a user object.
	 *
	 * @return an {@code Object} that specifies the ID
	 */
	public Object getKey();

	/**
	 * The key is typed Object, so the concrete type is left to each implementation; other members
	 * expose related keys as int.
	 */
	public void setKey(Object key);
	
	/**
	 * Specifies if a user object is active or not.
	 *
	 * @return a {@code boolean} - {@code true} if active, else {@code false}.
	 */
	public boolean getIsActive();

	/**
	 * Specifies if a user object is active or not.
	 *
	 * @param isActive -
	 *            {@code true} if the user object is active, else {@code false}.
	 */
	public void setActive(boolean isActive);
	
	/**
	 * Returns <code>true</code> if the object is readonly. Since mTextuser
	 * objecs are module objects readonly objects should be handled as defaults.
	 * 
	 * @return <code>true</code> if readonly. Otherwise <code>false</code>.
	 */
	public boolean isReadOnly();
	
	/**
	 * Returns <code>true</code> if the object is a new one.
	 * 
	 * @return <code>true</code> if it is a new object.
	 */
	public boolean isNew();
	
		
	/**
	 * The deleted state is passed in together with the user properties in setUserProperties.
	 */
	public boolean isDeleted();
	
	/**
	 * The type comes from the userprops package, the same one that supplies UserProperties.
	 */
	public ObjectType getObjectType();
	
	public UserProperties getUserProperties();
	
	/**
	 * The properties and the deleted flag are set in one call, so they cannot be updated
	 * separately here.
	 */
	public void setUserProperties(UserProperties userProperties, boolean deleted);
	
}
