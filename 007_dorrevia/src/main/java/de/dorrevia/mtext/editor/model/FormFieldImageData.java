/*
 * Presents a FormFieldGroup as ImageData, reading width and height from the group on each call and
 * holding the given FontManager alongside it.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;

public class FormFieldImageData extends ImageData
{
	private final FormFieldGroup mFormFieldGroup;
	private final FontManager mFontManager;
	
	public FormFieldImageData( FontManager fontManager, FormFieldGroup formFieldGroup )
	{
		mFontManager = fontManager;
		mFormFieldGroup = formFieldGroup;
	}
	
	@Override
	public int getImageDataType()
	{
		return 3;
	}
	
	@Override
	public int getWidth()
	{
		return mFormFieldGroup.getWidth();
	}
	
	@Override
	public int getHeight()
	{
		return mFormFieldGroup.getHeight();
	}
	
	public FormFieldGroup getFormFieldGroup()
	{
		return mFormFieldGroup;
	}
	
	public FontManager getFontManager()
	{
		return mFontManager;
	}
}
