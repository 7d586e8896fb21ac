/*
 * Wraps an image syntax element that can be moved and resized without limits, with its own
 * property sheet and caption.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.workbench.common.syntax.ImageFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.ImagePropertySource;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

public class ImageObject extends AbstractModelObject
{
	public ImageObject(ModelDialogFactoryProvider dialogFactoryProvider)
	{
		this(new ImageFieldSyntax(), dialogFactoryProvider);
	}
	
	public ImageObject(ImageFieldSyntax element, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		super(element, dialogFactoryProvider);
	}
	
	protected Rectangle validateBounds(Rectangle bounds)
	{
		// Returns the requested rectangle unchanged, so the caller's instance becomes the stored
		// bounds unless setBoundsInternal substitutes defaults for a negative size.
		return bounds;
	}
	
	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
			return new ImagePropertySource(this);
		return null;
	}
	
	public String getDisplayName()
	{
		return Messages.getString("ImageObject.CAPTION");
	}
}
