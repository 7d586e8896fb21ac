package de.dorrevia.mtext.internalapi.activation;

/**
 * Provides the interface for an mText user.
 * 
 */
public interface MTextUser extends MUserObject
{
	/**
	 * Typed int, unlike the Object returned by getKey() on MUserObject.
	 */
	public int getDepartmentKey();

	public String getGuid();

	public String getPresentationName();
}
