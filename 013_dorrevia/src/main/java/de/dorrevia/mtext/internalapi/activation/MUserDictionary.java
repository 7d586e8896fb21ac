package de.dorrevia.mtext.internalapi.activation;

/**
 * Provides the interface for a dictionary. All dictionary based objects
 * have to implement this.
 * 
 */
public interface MUserDictionary extends MUserObject
{
	
	public String getName();
	
	/**
	 * Parent is referenced by an int key, not by the object.
	 */
	public int getParentKey();

}
