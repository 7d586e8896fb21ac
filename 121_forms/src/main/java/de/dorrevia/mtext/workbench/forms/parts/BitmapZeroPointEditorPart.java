/*
 * Shows a bitmap's zero point as a blue marker icon, and sizes its model from that icon each time
 * the figure image is fetched.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.model.BitmapZeroPointObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class BitmapZeroPointEditorPart extends AbstractZeroPointEditorPart
{
	public BitmapZeroPointEditorPart(SimpleObject model)
	{
		super(model);
	}
	
	@Override
	protected Image getFigureImage()
	{
		Image image = FormsEditorPlugin.getImage("icons/zero_point_blue.gif");
		((BitmapZeroPointObject) getModel()).updateBoundsFromImage(image);
		return image;
	}

	/**
	 * Always empties the result list, so this part reports no related parts whatever parent or
	 * element it is given.
	 */
	@Override
	protected void findRelatedParts(DesignerEditorPart parent, ISyntaxElement element, List<DesignerEditorPart> result)
	{
		result.clear();
	}
}
