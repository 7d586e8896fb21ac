/*
 * Wraps a bevel syntax element as a designer model object that can be moved and resized freely,
 * using the base class default size and its bounds handling.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.workbench.common.syntax.BevelFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.BevelPropertySource;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

public class BevelObject extends AbstractModelObject
{
	public BevelObject(ModelDialogFactoryProvider dialogFactoryProvider)
	{
		this(new BevelFieldSyntax(), dialogFactoryProvider);
	}
	
	public BevelObject(BevelFieldSyntax dialogItem, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		super(dialogItem, dialogFactoryProvider);
	}

	/**
	 * Accepts the request as given; a negative width or height is still replaced by a default in
	 * setBoundsInternal, and the passed Rectangle instance itself becomes the stored bounds.
	 */
	protected Rectangle validateBounds(Rectangle bounds)
	{
		return bounds;
	}
	
	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
			return new BevelPropertySource(this);
		return null;
	}
	
	public String getDisplayName()
	{
		return Messages.getString("BevelObject.CAPTION");
	}	
}
