package de.dorrevia.mtext.internalapi.activation;

/**
 * This interface specifies methods for dictionaries organized by dictionary.
 */
public interface MUserDictionaryOrganized extends MUserObject
{

	public String getName();
	
	/**
	 * Key of the owning dictionary, given as an int rather than an object.
	 */
	public int getDictionaryKey();

}
