/*
 * Specializes the edit field model for date input. It creates a date syntax element with an unused
 * variable and shows its own property sheet, while the default sizes, caption and variable
 * renaming come from the edit field model.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.workbench.common.syntax.DateEditFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.DateEditFieldPropertySource;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

public class DateEditFieldObject extends EditFieldObject
{
	/**
	 * Repeats the edit field rule: position and width follow the request, and height stays at the
	 * current value.
	 */
	protected Rectangle validateBounds(Rectangle bounds)
	{
		return new Rectangle(bounds.x, bounds.y, bounds.width, getBounds().height);
	}
	
	public DateEditFieldObject(ModelDialogFactoryProvider dialogFactoryProvider)
	{
		this(new DateEditFieldSyntax(dialogFactoryProvider.getModelDialogSyntax().getUnusedVariable()), dialogFactoryProvider);
	}
	
	public DateEditFieldObject(DateEditFieldSyntax element, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		super(element, dialogFactoryProvider);
	}

	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
			return new DateEditFieldPropertySource(this);
		return null;
	}
}
