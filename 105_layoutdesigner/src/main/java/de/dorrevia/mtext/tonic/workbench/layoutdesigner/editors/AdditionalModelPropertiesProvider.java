package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

/**
 * Holds the background image URI, which is null until set.
 */
public class AdditionalModelPropertiesProvider
{
	private String mBackgroundImageUri;

	/**
	 * @return the backgroundImageUri
	 */
	public String getBackgroundImageUri()
	{
		return mBackgroundImageUri;
	}

	/**
	 * @param backgroundImageUri the backgroundImageUri to set
	 */
	public void setBackgroundImageUri( String backgroundImageUri )
	{
		mBackgroundImageUri = backgroundImageUri;
	}
}
