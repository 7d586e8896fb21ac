/*
 * Wraps a checkbox syntax element that is bound to a dialog variable, and a new checkbox takes a
 * variable name the dialog reports as unused. Through setBounds it can be moved and widened, but
 * it always keeps its current height.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.workbench.common.syntax.CheckboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.CheckBoxPropertySource;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

public class CheckBoxObject extends AbstractModelObject
{
	public CheckBoxObject(ModelDialogFactoryProvider dialogFactoryProvider)
	{
		// Asks the provider's dialog syntax for an unused variable so the new checkbox does not
		// share its variable with an existing control.
		this(new CheckboxFieldSyntax(dialogFactoryProvider.getModelDialogSyntax().getUnusedVariable()), dialogFactoryProvider);
	}
	
	public CheckBoxObject(CheckboxFieldSyntax element, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		super(element, dialogFactoryProvider);
	}

	public void updateLocalVariable(ModelDialogSyntax dialog)
	{
		CheckboxFieldSyntax editField = (CheckboxFieldSyntax)getElement();
		editField.setTargetVariable(dialog.getUnusedVariable());		
	}
	
	protected Rectangle validateBounds(Rectangle bounds)
	{
		// Height comes from the current bounds, so a request of 10,5,150,40 on bounds 0,0,100,20
		// yields 10,5,150,20.
		return new Rectangle(bounds.x, bounds.y, bounds.width, this.getBounds().height);
	}
	
	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
			return new CheckBoxPropertySource(this);
		return null;
	}
	
	public String getDisplayName()
	{
		return Messages.getString("CheckBoxObject.CAPTION");
	}	
}
