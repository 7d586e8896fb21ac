/*
 * Edit field that also carries an ImgEditFieldAttributes object, with get and set access.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;

public interface IImgAttributedFieldSyntax extends IImgEditFieldSyntax
{
	public ImgEditFieldAttributes getAttributes();
	public void setAttributes(ImgEditFieldAttributes attributes);
}
