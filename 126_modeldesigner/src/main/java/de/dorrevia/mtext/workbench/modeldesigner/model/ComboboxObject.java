/*
 * Wraps a combobox syntax element tied to a dialog variable and gives it its own property sheet
 * and caption. Resizing through setBounds changes position and width only, because the height
 * always stays at its current value.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.workbench.common.syntax.ComboboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.ComboboxPropertySource;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

public class ComboboxObject extends AbstractModelObject
{
	public ComboboxObject(ModelDialogFactoryProvider dialogFactoryProvider)
	{
		// The new combobox's syntax gets a variable name that the provider's dialog syntax reports
		// as not yet used.
		this(new ComboboxFieldSyntax(dialogFactoryProvider.getModelDialogSyntax().getUnusedVariable()), dialogFactoryProvider);
	}
	
	public ComboboxObject(ComboboxFieldSyntax element, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		super(element, dialogFactoryProvider);
	}
	
	public void updateLocalVariable(ModelDialogSyntax dialog)
	{
		ComboboxFieldSyntax editField = (ComboboxFieldSyntax)getElement();
		// The element must be a ComboboxFieldSyntax, or the cast throws ClassCastException.
		editField.setTargetVariable(dialog.getUnusedVariable());
	}

	protected Rectangle validateBounds(Rectangle bounds)
	{
		// Example: current bounds 0,0,120,22 and request 5,5,200,80 give 5,5,200,22.
		return new Rectangle(bounds.x, bounds.y, bounds.width, this.getBounds().height);
	}

	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
			return new ComboboxPropertySource(this);
		return null;
	}

	public String getDisplayName()
	{
		return Messages.getString("ComboboxObject.CAPTION");
	}
}
