/*
 * Base for item-based dialog fields that also carry a display height, set by constructor or
 * package-private setter.
 */
package de.dorrevia.mtext.workbench.datadictionary.api;

public abstract class HeightDialog extends ItemSource
{
	private Integer mHeight;

	HeightDialog(String label, Integer length, Integer height)
	{
		super(label, length);
		
		mHeight = height;
	}

	void setHeight(Integer height)
	{
		mHeight = height;
	}

	public Integer getHeight()
	{
		return mHeight;
	}
}
