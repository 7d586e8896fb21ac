/*
 * Model object for a push button, built around either an existing PushButtonFieldSyntax or a new
 * one; its bounds are accepted unchanged, and its property view is a PushButtonPropertySource.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.workbench.common.syntax.PushButtonFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.PushButtonPropertySource;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * A push button.
 */
public class PushButtonObject extends AbstractModelObject
{
	public PushButtonObject(ModelDialogFactoryProvider dialogFactoryProvider)
	{
		// Starts from a fresh PushButtonFieldSyntax that is not yet part of any dialog.
		super(new PushButtonFieldSyntax(), dialogFactoryProvider);
	}

	public PushButtonObject(PushButtonFieldSyntax element, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		super(element, dialogFactoryProvider);
	}

	@Override
	protected Rectangle validateBounds(Rectangle bounds)
	{
		return bounds;
	}

	@Override
	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
			return new PushButtonPropertySource(this);
		else
			return null;
	}

	@Override
	public String getDisplayName()
	{
		return Messages.getString("PushButtonObject.CAPTION"); //$NON-NLS-1$
	}
}
