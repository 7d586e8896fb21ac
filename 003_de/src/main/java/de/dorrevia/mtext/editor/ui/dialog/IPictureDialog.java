/*
 * Contract for a modal picture dialog. It is filled from either a stored Image or an InlineImage
 * through the two setValues overloads, both of which can fail with
 * ImageRendererNotAvailableException. It is read back as an ImagePropertyMap or, for inline
 * images, as InlineImageProperties for a file name.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.InlineImage;
import de.dorrevia.mtext.editor.model.InlineImageProperties;

public interface IPictureDialog extends IModalDialog {

	public String getName();
	
	public ImagePropertyMap getValues();
	
	public void setValues(String fileName, Image image) throws ImageRendererNotAvailableException;
	
	public void resetDialog();

	public void setProtected(boolean b);

	public void setValues(String fileName, InlineImage image) throws ImageRendererNotAvailableException;
	
	public InlineImageProperties getInlineImageValues(String fileName);


}
